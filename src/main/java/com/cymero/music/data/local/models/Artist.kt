package com.cymero.music.data.local.models

import android.net.Uri

/**
 * albumCover and topAlbum come from the artist's most recently added music track.
 */
data class Artist(
    val artistName: String,
    val albumCover: Uri,
    val topAlbum: String,
    val songCount: Int,
    val artistId: Long,
    val dateAdded: Long = 0
)
