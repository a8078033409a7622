/*
 * Shows a Material 3 styled confirmation dialog whose positive button runs onConfirm and whose
 * negative button runs onCancel when one is given. Either button then dismisses the dialog.
 */
package com.cymero.music.extensions

import android.content.Context
import android.view.ContextThemeWrapper

import com.google.android.material.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun Context.showConfirmDeleteDialog(
    title: String,
    message: String,
    positiveButtonText: String = "Delete",
    negativeButtonText: String = "Cancel",
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null
) {
    // Apply Material 3 Theme for the dialog
    val themedContext =
        ContextThemeWrapper(this, R.style.ThemeOverlay_Material3_MaterialAlertDialog)

    MaterialAlertDialogBuilder(themedContext)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText) { dialog, _ ->
            onConfirm()
            // Dismisses after the callback, so onConfirm runs while the dialog is still showing.
            dialog.dismiss()
        }
        .setNegativeButton(negativeButtonText) { dialog, _ ->
            onCancel?.invoke()
            dialog.dismiss()
        }
        .show()
}
