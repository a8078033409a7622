package com.cymero.music.interfaces

import com.cymero.music.data.local.db.Song

/**
 * A song row's menu item was picked; actionId is the menu item's id.
 */
interface IClickListenerSongOption {
    fun onOptionSelected(listSong: MutableList<Song>, position: Int, song: Song, actionId: Int)
}
