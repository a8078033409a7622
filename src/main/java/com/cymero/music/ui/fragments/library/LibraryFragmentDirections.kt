/*
 * Builds the navigation action from the Library screen to the album, artist or genre detail
 * screen. The factory wraps its six values in a private NavDirections, whose bundle carries them
 * under the keys name, title, size, type, uri and id.
 */
package com.cymero.music.ui.fragments.library

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cymero.music.R

/**
 * Stands in for the Safe Args class that the navigation Gradle plugin generates from the nav
 * graph's actions of LibraryFragment.
 */
class LibraryFragmentDirections private constructor() {

    /**
     * A data class, so two actions built from equal values compare equal.
     */
    private data class ActionNavigationLibraryToAlbumArtistDetailFragment(
        val name: String,
        val title: String,
        val size: Int,
        val type: String,
        val uri: String,
        val id: Long
    ) : NavDirections {
        override val actionId: Int = R.id.action_navigation_library_to_albumArtistDetailFragment
        /**
         * Rebuilt on each read from the stored values.
         */
        override val arguments: Bundle
            get() = bundleOf("name" to name, "title" to title, "size" to size, "type" to type, "uri" to uri, "id" to id)
    }

    companion object {
        fun actionNavigationLibraryToAlbumArtistDetailFragment(
            name: String,
            title: String,
            size: Int,
            type: String,
            uri: String,
            id: Long
        ): NavDirections = ActionNavigationLibraryToAlbumArtistDetailFragment(name, title, size, type, uri, id)
    }
}
