package com.cymero.music.data.local.models

/**
 * A folder holding music tracks: the album id of its first track, its name, its path and the
 * number of tracks in it.
 */
data class Folder(
    val albumId: Long,
    val _itemName: String,
    val _pathUri: String,
    val sizeOfSongs: Int
)
