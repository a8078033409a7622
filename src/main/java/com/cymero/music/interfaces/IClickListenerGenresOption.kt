package com.cymero.music.interfaces

import android.net.Uri
import com.cymero.music.data.local.db.Song

/**
 * A genre row was tapped, or its menu item picked with the genre's songs.
 */
interface IClickListenerGenresOption {
    fun clickItem(position: Int)
    fun onOptionSelected(listOfSongs: List<Song>?, genreName: String, uri: Uri, actionId: Int)
}
