/*
 * Inflates the songs screen. It resolves the song list, the empty-state container and image, and
 * the play-all and shuffle buttons by id as the binding is constructed.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.cymero.music.R
import com.google.android.material.button.MaterialButton

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/fragment_songs.xml.
 */
class FragmentSongsBinding private constructor(val root: LinearLayout) {
    val musicRV: RecyclerView = root.findViewById(R.id.musicRV)
    val emptyView: LinearLayout = root.findViewById(R.id.emptyView)
    val emptyImage: ImageView = root.findViewById(R.id.emptyImage)
    val btnPlayAll: MaterialButton = root.findViewById(R.id.btnPlayAll)
    val btnShuffle: MaterialButton = root.findViewById(R.id.btnShuffle)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSongsBinding {
            // Inflation takes layout params from parent without attaching; the root is added to
            // parent only when attachToParent is true. The cast throws if the root is not a
            // LinearLayout.
            val root = inflater.inflate(R.layout.fragment_songs, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentSongsBinding(root)
        }

        // Without a parent the root has no parent layout params and stays detached.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentSongsBinding = inflate(inflater, null, false)
    }
}
