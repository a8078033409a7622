package com.cymero.music.utils

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import com.cymero.music.data.local.db.Song
import com.cymero.music.ui.fragments.bottom_sheet.BottomSheetAddTo
import com.cymero.music.ui.fragments.library.LibraryFragmentDirections

object Utils {

    /**
     * The number a media id ends with, e.g. "content://media/external/audio/media/12" and "12"
     * both give 12; null when it ends with no digit.
     */
    fun extractMediaNumber(mediaId: String): Long? =
        Regex("(\\d+)$").find(mediaId)?.value?.toLongOrNull()

    /**
     * Opens the add-to-playlist sheet for one song; from tells which screen opened it.
     */
    fun showAddToBottomSheet(fragmentManager: FragmentManager, song: Song, from: Int) {
        val addToSheet = BottomSheetAddTo()
        addToSheet.arguments = Bundle().apply {
            putParcelableArrayList("object_song_key", arrayListOf(song))
            putInt("folder_detail_key", from)
        }
        addToSheet.show(fragmentManager, addToSheet.tag)
    }

    /**
     * Opens the detail screen of an album or artist ("album" or "artist") by its id; the screen
     * reads the name from the songs.
     */
    fun navigateToAlbumArtistDetail(navController: NavController, type: String, id: Long) {
        navController.navigate(
            LibraryFragmentDirections.actionNavigationLibraryToAlbumArtistDetailFragment(
                "", "$type Detail", 0, type, "", id
            )
        )
    }
}
