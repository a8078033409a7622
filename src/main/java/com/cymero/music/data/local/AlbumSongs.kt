/*
 * Queries MediaStore for the music rows of one album, sorted by the given order and field, and
 * builds an album header from the first row plus one Song for every row. The header is set only
 * after moveToFirst succeeds, so a null cursor or an album with no music rows makes the function
 * return null rather than an empty list.
 */
package com.cymero.music.data.local

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.AlbumArtistHeader
import com.cymero.music.mediastore.util.MediaStoreConfig
import com.cymero.music.mediastore.util.getString
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import com.cymero.music.utils.buildMediaStoreSortOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun SongsDatasource.loadAlbumSongs(
        albumId: Long,
    sortOrder: SortOrder,
    sortBy: SortBy
): Pair<AlbumArtistHeader, List<Song>>? {
    val songs = mutableListOf<Song>()
    var albumHeader: AlbumArtistHeader? = null
    var dateAdded:Long = 0

    // Rows where is_music is 0 are excluded, and the ? placeholder is bound to albumId through
    // selectionArgs.
    val selection = "is_music != 0 AND ${MediaStore.Audio.Media.ALBUM_ID} = ?"
    val selectionArgs = arrayOf(albumId.toString())
    
    val cursor = context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStoreConfig.Song.projection,
        selection,
        selectionArgs,
        buildMediaStoreSortOrder(sortOrder, sortBy)
    )

    cursor?.use {
        val albumIdColumn = it.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
        val albumNameColumn = it.getColumnIndex(MediaStore.Audio.Media.ALBUM)
        val artistNameColumn = it.getColumnIndex(MediaStore.Audio.Artists.ARTIST)
        val dateAddedColumn =
            it.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)

        // The header values are read once from the first row, because the selection limits every
        // row to the same album id.
        if (it.moveToFirst()) {
            val albumIdValue = it.getLong(albumIdColumn)
            val albumNameValue = it.getString(albumNameColumn)
            val artistNameValue = it.getString(artistNameColumn)
            // DATE_ADDED is stored in seconds, while Date expects milliseconds, so 1,700,000,000
            // becomes 1,700,000,000,000 before formatting.
            dateAdded = it.getLong(dateAddedColumn)
            val formattedDate = SimpleDateFormat(
                "MM-dd-yyyy",
                Locale.getDefault()
            ).format(Date(dateAdded * 1000))
            Log.d("hsjfsj", formattedDate)
            Log.d("hsjfsj", dateAdded.toString())
            // An album id of zero or less gets Uri.EMPTY instead of an album art URI.
            val albumCoverUri = if (albumIdValue > 0) {
                Uri.parse("content://media/external/audio/albumart/$albumIdValue")
            } else {
                Uri.EMPTY
            }
            albumHeader = AlbumArtistHeader(albumIdValue, albumNameValue,  albumCoverUri, artistNameValue)
            // The loop is a do-while because the cursor already sits on the first row, and a plain
            // while(moveToNext) would skip that row.
            do {
                val songId =
                    it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                val songTitle =
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                val songArtist =
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                val songAlbum =
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
                val songDuration =
                    it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                // This song content URI is stored as mediaUri.
                val songUri =
                    ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId
                    )
                // songPath is filled from the DATA column.
                val songPath = it.getString(MediaStore.Audio.Media.DATA)
                // albumId comes from the parameter rather than the row, parentMediaId is fixed at
                // -1, and date reads each row's own DATE_ADDED rather than the first row's value
                // kept in dateAdded.
                songs.add(
                    Song(
                        playlistId = null,
                        mediaId = songId.toString(),
                        parentMediaId = -1,
                        artistId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
                        albumId = albumId,
                        mediaUri = songUri,
                        songPath = songPath,
                        title = songTitle,
                        artist = songArtist,
                        album = songAlbum,
                        duration = songDuration,
                        date = it.getLong(dateAddedColumn)
                    )
                )
            } while (it.moveToNext())
        }
    }

    // When there are no rows, albumHeader stays null and the songs list is dropped; otherwise the
    // list holds at least one song.
    return albumHeader?.let { Pair(it, songs) }
}
