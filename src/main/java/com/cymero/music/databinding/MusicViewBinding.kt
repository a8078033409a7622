/*
 * Inflates one song row. It resolves the title and album texts, cover image, duration, options
 * button, drag handle, Lottie animation and cover-color image by id once, when the binding is
 * constructed. Callers reach all eight views through these fields.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import com.cymero.music.R
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/music_view.xml.
 */
class MusicViewBinding private constructor(val root: LinearLayout) {
    val songNameMV: MaterialTextView = root.findViewById(R.id.songNameMV)
    val songAlbumMV: MaterialTextView = root.findViewById(R.id.songAlbumMV)
    val imageMV: ShapeableImageView = root.findViewById(R.id.imageMV)
    val songDuration: TextView = root.findViewById(R.id.songDuration)
    val optionsButton: AppCompatImageView = root.findViewById(R.id.optionsButton)
    val dragView: AppCompatImageView = root.findViewById(R.id.dragView)
    val musicAnim: LottieAnimationView = root.findViewById(R.id.musicAnim)
    val coverColor: ShapeableImageView = root.findViewById(R.id.coverColor)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MusicViewBinding {
            // Parent lends its layout params during inflation, so the row sizes as a child of
            // parent would. The root is added to parent only when attachToParent is true. The cast
            // throws if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.music_view, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return MusicViewBinding(root)
        }

        // With no parent the row gets no parent layout params and is never attached.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MusicViewBinding = inflate(inflater, null, false)
    }
}
