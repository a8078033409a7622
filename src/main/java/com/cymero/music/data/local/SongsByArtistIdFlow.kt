package com.cymero.music.data.local

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.AlbumArtistHeader
import com.cymero.music.mediastore.util.MediaStoreConfig
import com.cymero.music.mediastore.util.getString
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import com.cymero.music.utils.buildMediaStoreSortOrder
import kotlin.io.use
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits at most one pair: a header from the first matching row and every music track by this
 * artist, in MediaStore sort order.
 */
internal suspend fun FlowCollector<Pair<AlbumArtistHeader, List<Song>>>.collectSongsByArtistId(
    artistId: Long,
    sortOrder: SortOrder,
    sortBy: SortBy,
    datasource: SongsDatasource
) {

    // is_music != 0 leaves out ringtones, alarms and other non-music audio. The artist id is bound
    // as an argument, not written into the SQL.
    val selection = "is_music != 0 AND artist_id = ?"
    val selectionArgs = arrayOf(artistId.toString())
    val sortOrderString = buildMediaStoreSortOrder(sortOrder,sortBy)

    datasource.context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStoreConfig.Song.projection,
        selection,
        selectionArgs,
        sortOrderString
    )?.use { cursor ->

        val headerArtistId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)
        val headerAlbumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
        val headerArtistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)

        val songId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
        val songTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
        val songAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
        val songAlbumId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
        val songDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)

        var albumHeader: AlbumArtistHeader? = null
        val songs = mutableListOf<Song>()

        while (cursor.moveToNext()) {

            // The header is built once, from the first row only, so every song below takes that
            // row's artist name.
            if (albumHeader == null) {
                albumHeader = AlbumArtistHeader(
                    artistId = cursor.getLong(headerArtistId),
                    albumName = cursor.getString(headerAlbumCol),
                    artUri = Uri.parse("content://media/external/audio/albumart/${cursor.getLong(songAlbumId)}"),
                    artistName = cursor.getString(headerArtistCol)
                )
            }

            songs.add(
                Song(
                    mediaId = cursor.getLong(songId).toString(),
                    parentMediaId = -1,
                    title = cursor.getString(songTitle),
                    albumId = cursor.getLong(songAlbumId),
                    artistId = artistId,
                    album = cursor.getString(songAlbum),
                    artist = albumHeader.artistName,
                    mediaUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(songId)
                    ),
                    duration = cursor.getLong(songDuration),
                    genre = null,
                    songPath = cursor.getString(MediaStore.Audio.Media.DATA)
                )
            )
        }

        // An empty cursor leaves the header null, so nothing is emitted. A null cursor skips this
        // block, so nothing is emitted then either.
        albumHeader?.let { emit(Pair(it, songs)) }
    }
}
