/*
 * Queries the external media store for audio rows whose IS_MUSIC flag is not 0, sorted by title
 * ascending. Each cursor row becomes an AudioItem whose uri is the row id appended to the external
 * audio content uri. Null text columns get defaults instead of nulls.
 */
package com.cymero.music.data.local

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import com.cymero.music.data.local.models.AudioItem

/**
 * Reads the music tracks of the media store, in title order. This call blocks.
 */
class ContentResolverHelper(private val context: Context) {

    fun getAudioData(): List<AudioItem?> {
        val audioList = mutableListOf<AudioItem?>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TITLE
        )
        // The "?" in the selection is bound to "0", so rows with IS_MUSIC 0 are dropped. If query
        // returns null the block is skipped and an empty list comes back; use closes the cursor
        // even if reading throws.
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != ?",
            arrayOf("0"),
            "${MediaStore.Audio.Media.TITLE} ASC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            // Indexes are resolved once, before the loop; getColumnIndexOrThrow throws
            // IllegalArgumentException for a column missing from the projection.
            val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            // The cursor starts before the first row, so the first moveToNext lands on row 0; an
            // empty cursor never enters the loop.
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // For id 42 the uri is the external audio content uri ending in /42. A null artist
                // becomes "Unknown Artist"; other null strings become empty.
                audioList.add(
                    AudioItem(
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                        id = id,
                        displayName = cursor.getString(displayNameColumn) ?: "",
                        artist = cursor.getString(artistColumn) ?: "Unknown Artist",
                        data = cursor.getString(dataColumn) ?: "",
                        duration = cursor.getInt(durationColumn),
                        title = cursor.getString(titleColumn) ?: ""
                    )
                )
            }
        }
        return audioList
    }
}
