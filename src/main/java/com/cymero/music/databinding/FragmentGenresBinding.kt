/*
 * Inflates the genres screen, whose root is a FrameLayout. It resolves the genre list, the
 * empty-state container and the empty-state image by id as the binding is constructed.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.cymero.music.R

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/fragment_genres.xml.
 */
class FragmentGenresBinding private constructor(val root: FrameLayout) {
    val genresRecyclerView: RecyclerView = root.findViewById(R.id.genresRecyclerView)
    val emptyView: LinearLayout = root.findViewById(R.id.emptyView)
    val emptyImage: ImageView = root.findViewById(R.id.emptyImage)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentGenresBinding {
            // The root must be a FrameLayout or the cast throws. Parent supplies layout params
            // during inflation, and the root is added to it only when attachToParent is true.
            val root = inflater.inflate(R.layout.fragment_genres, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return FragmentGenresBinding(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentGenresBinding = inflate(inflater, null, false)
    }
}
