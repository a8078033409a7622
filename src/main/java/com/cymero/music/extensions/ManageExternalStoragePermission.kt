package com.cymero.music.extensions

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * onPermissionGranted runs only when access is already held or the device is below Android 11;
 * after the settings screen it is not called again.
 */
fun Context.checkAndRequestManageExternalStoragePermission(onPermissionGranted: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Check if MANAGE_EXTERNAL_STORAGE is granted
        if (!Environment.isExternalStorageManager()) {
            // Prepare intent to direct the user
            val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)

            // AppCompatActivity or Fragment context
            when (this) {
                is AppCompatActivity -> {
                    // Only these matched receivers launch settings; any other context does nothing
                    // and the callback is skipped.
                    this.startActivity(intent)
                }

                is Fragment -> {
                    this.startActivity(intent)
                }
            }
        } else {
            // Permission already granted
            onPermissionGranted()
        }
    } else {
        // For versions below Android 11, assume permission is granted
        onPermissionGranted()
    }
}
