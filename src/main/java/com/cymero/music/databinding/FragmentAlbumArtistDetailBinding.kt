/*
 * Inflates the album and artist detail screen. It resolves its title text, count text and
 * RecyclerView by id when the binding is built.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.music.R

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/fragment_album_artist_detail.xml.
 */
class FragmentAlbumArtistDetailBinding private constructor(val root: LinearLayout) {
    val detailTitle: TextView = root.findViewById(R.id.detailTitle)
    val detailCount: TextView = root.findViewById(R.id.detailCount)
    val detailRV: RecyclerView = root.findViewById(R.id.detailRV)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAlbumArtistDetailBinding {
            // Inflating with false borrows parent's layout params without attaching the root; it
            // is added only on request. A root other than LinearLayout throws ClassCastException
            // here.
            val root = inflater.inflate(R.layout.fragment_album_artist_detail, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentAlbumArtistDetailBinding(root)
        }

        // With a null parent the root gets no parent layout params and stays unattached.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentAlbumArtistDetailBinding = inflate(inflater, null, false)
    }
}
