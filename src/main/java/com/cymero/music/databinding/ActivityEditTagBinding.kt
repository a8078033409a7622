/*
 * Inflates the tag-editor layout and resolves its six text fields, save button and status line by
 * id once, as the binding is constructed. Callers then reach the views through these fields with
 * no further lookups.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cymero.music.R

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/activity_edit_tag.xml.
 */
class ActivityEditTagBinding private constructor(val root: LinearLayout) {
    val editTitle: EditText = root.findViewById(R.id.editTitle)
    val editArtist: EditText = root.findViewById(R.id.editArtist)
    val editGenre: EditText = root.findViewById(R.id.editGenre)
    val editYear: EditText = root.findViewById(R.id.editYear)
    val editTrack: EditText = root.findViewById(R.id.editTrack)
    val editDisc: EditText = root.findViewById(R.id.editDisc)
    val saveButton: Button = root.findViewById(R.id.saveButton)
    val statusText: TextView = root.findViewById(R.id.statusText)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityEditTagBinding {
            // Passing parent with false uses it only for the root's layout params; the root is
            // added to it only when attachToParent is true. The cast throws if the layout's root
            // is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_edit_tag, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return ActivityEditTagBinding(root)
        }

        // With no parent, the root is inflated without layout params from a parent and is never
        // attached.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityEditTagBinding = inflate(inflater, null, false)
    }
}
