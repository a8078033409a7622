/*
 * Invoking this function object yields the held fragment's arguments Bundle.
 */
package com.cymero.music.ui.fragments.library.albums

import android.os.Bundle
import androidx.fragment.app.Fragment

class AlbumArtistDetailFragmentArguments(
    private val fragment: Fragment
) : () -> Bundle {
    operator override fun invoke(): Bundle {
        // Looked up on each invoke, so a fragment that has no arguments throws
        // IllegalStateException.
        return fragment.arguments
            ?: throw IllegalStateException("Fragment $fragment has null arguments")
    }
}
