package com.cymero.music.data.local.models

import android.net.Uri

/**
 * The header of the album and artist song lists. Built from a name alone, that name is the title
 * shown in albumName.
 */
data class AlbumArtistHeader(
    val artistId: Long = 0,
    val albumName: String = "",
    val artUri: Uri = Uri.EMPTY,
    val artistName: String = ""
) {
    constructor(name: String) : this(albumName = name)
}
