/*
 * One media-store audio row, as ContentResolverHelper builds it.
 */
package com.cymero.music.data.local.models

import android.net.Uri

data class AudioItem(
    val uri: Uri,
    val id: Long,
    val displayName: String,
    val artist: String,
    val data: String,
    val duration: Int,
    val title: String
)
