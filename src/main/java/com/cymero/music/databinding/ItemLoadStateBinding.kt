/*
 * Inflates the load-state item. It resolves its progress bar, error message and retry button by id
 * once, as the binding is constructed.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cymero.music.R

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/item_load_state.xml.
 */
class ItemLoadStateBinding private constructor(val root: LinearLayout) {
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val errorMessage: TextView = root.findViewById(R.id.errorMessage)
    val retryButton: Button = root.findViewById(R.id.retryButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemLoadStateBinding {
            // Inflating against parent with false yields parent's layout params without attaching;
            // the root is added only on request. The cast throws if the root is not a
            // LinearLayout.
            val root = inflater.inflate(R.layout.item_load_state, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return ItemLoadStateBinding(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): ItemLoadStateBinding = inflate(inflater, null, false)
    }
}
