/*
 * Inflates the library screen. It resolves its two toolbars, the tab strip and the ViewPager2 by
 * id once, when the binding is constructed, so callers reach them without more lookups.
 */
package com.cymero.music.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.cymero.music.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout

/**
 * Stands in for the view binding class that the Android Gradle plugin generates from
 * layout/fragment_library.xml.
 */
class FragmentLibraryBinding private constructor(val root: LinearLayout) {
    val libraryToolbar: MaterialToolbar = root.findViewById(R.id.libraryToolbar)
    val selectionToolbar: MaterialToolbar = root.findViewById(R.id.selectionToolbar)
    val tabLayout: TabLayout = root.findViewById(R.id.tabLayout)
    val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLibraryBinding {
            // Parent is used for layout params only; the root is added to it just when
            // attachToParent is true. A root that is not a LinearLayout makes the cast throw.
            val root = inflater.inflate(R.layout.fragment_library, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentLibraryBinding(root)
        }

        // With no parent the root carries no parent layout params and is not attached.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentLibraryBinding = inflate(inflater, null, false)
    }
}
