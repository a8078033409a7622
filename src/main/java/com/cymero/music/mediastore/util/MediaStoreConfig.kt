/*
 * Holds the columns the song readers pass as their media-store projection. A column read by name
 * from such a cursor must be listed here, or getColumnIndexOrThrow throws.
 */
package com.cymero.music.mediastore.util

import android.provider.MediaStore

object MediaStoreConfig {
    object Song {
        /**
         * Every column the song readers take from a media row.
         */
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_ADDED
        )
    }
}
