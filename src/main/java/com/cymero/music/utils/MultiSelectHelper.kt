/*
 * Keeps a selection flag in step with the toolbar's visibility: startSelection shows the toolbar
 * and finishSelection hides it. setupMenu replaces the toolbar's menu and wires the item clicks
 * and the close button to the given callbacks.
 */
package com.cymero.music.utils

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.cymero.music.R

/**
 * Drives the selection toolbar: shown with the count while rows are selected, its navigation
 * button closes the selection.
 */
class MultiSelectHelper(
    private val toolbar: Toolbar,
    private val onClose: () -> Unit,
    private val onMenuItemClick: (Int) -> Boolean
) {
    private var inSelectionMode = false

    fun setupMenu(menuRes: Int) {
        // Clearing first keeps a repeated call from stacking a second copy of the menu items.
        toolbar.menu.clear()
        toolbar.inflateMenu(menuRes)
        toolbar.setOnMenuItemClickListener { onMenuItemClick(it.itemId) }
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationContentDescription(R.string.close)
        toolbar.setNavigationOnClickListener { onClose() }
    }

    fun startSelection() {
        inSelectionMode = true
        toolbar.visibility = View.VISIBLE
    }

    fun finishSelection() {
        inSelectionMode = false
        toolbar.visibility = View.GONE
    }

    fun isInSelectionMode(): Boolean = inSelectionMode

    fun updateSelectionCount(count: Int) {
        // The title shows the count formatted into selected_count, for example 3 for three rows
        // selected.
        toolbar.title = toolbar.context.getString(R.string.selected_count, count)
    }
}
