/*
 * Queries MediaStore for one artist's music tracks, ordered by the sort settings, and emits a
 * single pair of a header and the song list. The header comes from the first returned row, and
 * every song copies its artist name. The query runs on the caller's dispatcher. Nothing is emitted
 * when the query returns no cursor or matches no rows.
 */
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
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Pair<AlbumArtistHeader, List<Song>>>.collectSongsByArtistId(
    artistId: Long,
    sortOrder: SortOrder,
    sortBy: SortBy,
    datasource: SongsDatasource
) {

    // The artist id is bound through the ? placeholder, and is_music != 0 leaves out audio not
    // flagged as music.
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

        val headerArtistIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)
        // The header and song album lookups resolve to the same column.
        val headerAlbumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
        val headerArtistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)

        val songIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
        val songTitleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
        val songAlbumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
        val songAlbumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
        val songDurationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)

        var albumHeader: AlbumArtistHeader? = null
        val songs = mutableListOf<Song>()

        while (cursor.moveToNext()) {

            if (albumHeader == null) {
                albumHeader = AlbumArtistHeader(
                    artistId = cursor.getLong(headerArtistIdCol),
                    albumName = cursor.getString(headerAlbumCol),
                    artUri = Uri.parse("content://media/external/audio/albumart/${cursor.getLong(songAlbumIdCol)}"),
                    artistName = cursor.getString(headerArtistCol)
                )
            }

            // The artist id comes from the argument and the artist name from the header, not from
            // each row; the file path is read by column name through the imported getString
            // helper.
            songs.add(
                Song(
                    mediaId = cursor.getLong(songIdCol).toString(),
                    parentMediaId = -1,
                    title = cursor.getString(songTitleCol),
                    albumId = cursor.getLong(songAlbumIdCol),
                    artistId = artistId,
                    album = cursor.getString(songAlbumCol),
                    artist = albumHeader.artistName,
                    mediaUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(songIdCol)
                    ),
                    duration = cursor.getLong(songDurationCol),
                    genre = null,
                    songPath = cursor.getString(MediaStore.Audio.Media.DATA)
                )
            )
        }

        albumHeader?.let { emit(Pair(it, songs)) }
    }
}
