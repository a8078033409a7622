/*
 * Inflates the add-to bottom sheet. It resolves the playlist-name field, create button and
 * playlist list by id once, in the constructor.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.cymero.music.R

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/bottom_sheet_add_to.xml.
 */
class BottomSheetAddToBinding private constructor(val root: LinearLayout) {
    val playlistName: EditText = root.findViewById(R.id.playlistName)
    val createPlaylist: Button = root.findViewById(R.id.createPlaylist)
    val playlistList: ListView = root.findViewById(R.id.playlistList)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetAddToBinding {
            // Inflation uses parent only for layout params; the root joins parent just when
            // attachToParent is true. The cast fails if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.bottom_sheet_add_to, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return BottomSheetAddToBinding(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): BottomSheetAddToBinding = inflate(inflater, null, false)
    }
}
