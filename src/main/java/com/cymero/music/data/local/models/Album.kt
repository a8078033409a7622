package com.cymero.music.data.local.models

import android.net.Uri

/**
 * dateAdded is the earliest date a track of the album was added, in seconds.
 */
data class Album(
    val albumId: Long,
    val artUri: Uri,
    val name: String,
    val artist: String,
    val songCount: Int,
    val dateAdded: Long
)
