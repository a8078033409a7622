/*
 * Calling an instance returns the wrapped fragment's arguments Bundle.
 */
package com.cymero.music.ui.fragments.folder_detail

import android.os.Bundle
import androidx.fragment.app.Fragment

class DetailFolderFragmentArguments(
    private val fragment: Fragment
) : () -> Bundle {
    operator override fun invoke(): Bundle {
        // The Bundle is read on each call, not at construction, and null arguments throw
        // IllegalStateException.
        return fragment.arguments
            ?: throw IllegalStateException("Fragment $fragment has null arguments")
    }
}
