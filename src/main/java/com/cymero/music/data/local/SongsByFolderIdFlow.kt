/*
 * Finds the music files in one folder through MediaStore and emits them as a single list. The
 * folder path is normalized, then turned into a query that depends on the Android version: newer
 * releases match the storage-relative path exactly, and older ones match the absolute file path as
 * a prefix. The query and cursor reading run on the IO dispatcher. The finished list is emitted
 * afterward from the collector's context, even when it is empty.
 */
package com.cymero.music.data.local

import android.content.ContentUris
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.cymero.music.data.local.db.Song
import com.cymero.music.mediastore.util.MediaStoreConfig
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import com.cymero.music.utils.buildMediaStoreSortOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal suspend fun FlowCollector<List<Song>>.collectSongsByFolderId(
    folderPathUri : String,
    datasource: SongsDatasource,
    sortOrder: SortOrder,
    sortBy: SortBy ) {
    // Query on the IO dispatcher, emit from the collector's own context
    val songs = withContext(Dispatchers.IO) {
    val songs = mutableListOf<Song>()

    // A trailing slash keeps the prefix match from catching sibling folders:
    // "/storage/emulated/0/Music" becomes "/storage/emulated/0/Music/", so "Music2" no longer
    // matches.
    val normalizedFolderPath = if (folderPathUri.endsWith("/")) {
        folderPathUri
    } else {
        "$folderPathUri/"
    }

    val selection: String
    val selectionArgs: Array<String>

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // substringAfter returns the whole string when the prefix is absent; with the prefix,
        // "/storage/emulated/0/Music/" yields "Music/". Equality matches only files directly in
        // this folder, not in its subfolders.
        var relativePath = normalizedFolderPath.substringAfter("/storage/emulated/0/")
        if(!relativePath.endsWith("/")) relativePath = "$relativePath/"
        selection = "is_music != 0 AND ${MediaStore.Audio.AudioColumns.RELATIVE_PATH} = ?"
        selectionArgs = arrayOf(relativePath)
        Log.d("folderQuery","Using RELATIVE_PATH: $relativePath")
    } else {
        selection = "is_music != 0 AND ${MediaStore.Audio.Media.DATA} LIKE ?"
        // The % suffix makes this a prefix match, so files in subfolders are included too.
        selectionArgs = arrayOf("$normalizedFolderPath%")
    }

    Log.d("folderQuery","normalizedFolderPath: $normalizedFolderPath")
    Log.d("folderQuery","folderPathUri: $folderPathUri")

    // A null cursor skips the loop and yields an empty list.
    val cursor = datasource.context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStoreConfig.Song.projection,
        selection,
        selectionArgs,
        buildMediaStoreSortOrder(sortOrder,sortBy)
    )

    cursor?.use {
        while (it.moveToNext()) {
            val pathString = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
            val songId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
            val title = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
            val artist = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
            val album = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
            val duration = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
            val albumId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
            val artistId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID))

            val streamUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId)
            songs.add(Song(mediaId = songId.toString(), parentMediaId = -1, title = title, albumId = albumId, artistId = artistId, artist = artist, album = album, mediaUri = streamUri, duration = duration, songPath = pathString))
        }
    }

    Log.d("folderQuery","Queried folder path: $folderPathUri — Found ${songs.size} songs")
    songs
    }
    emit(songs)
}
