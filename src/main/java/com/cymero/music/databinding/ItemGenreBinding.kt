/*
 * Inflates one genre row. It resolves the genre name, song count text and options button by id
 * when the binding is constructed.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.cymero.music.R

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/item_genre.xml.
 */
class ItemGenreBinding private constructor(val root: LinearLayout) {
    val genreName: TextView = root.findViewById(R.id.genreName)
    val genreCount: TextView = root.findViewById(R.id.genreCount)
    val optionsButton: AppCompatImageView = root.findViewById(R.id.optionsButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemGenreBinding {
            // Parent gives the row its layout params during inflation; attaching happens only when
            // attachToParent is true. A root other than LinearLayout fails the cast.
            val root = inflater.inflate(R.layout.item_genre, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return ItemGenreBinding(root)
        }

        @JvmStatic
        fun inflate(inflater: LayoutInflater): ItemGenreBinding = inflate(inflater, null, false)
    }
}
