/*
 * A genre: its id, name, uri and song count.
 */
package com.cymero.music.data.local.models

import android.net.Uri

data class Genre(
    val id: Long,
    val name: String,
    val uri: Uri,
    val sizeOfSongs: Int
)
