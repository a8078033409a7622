package com.cymero.music.data.local

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.cymero.music.data.local.db.Song
import com.cymero.music.mediastore.util.MediaStoreConfig
import com.cymero.music.mediastore.util.asArtworkUri
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import com.cymero.music.utils.buildMediaStoreSortOrder

/**
 * PagingSource for loading music files from the MediaStore in pages.
 * This handles fetching songs and applies sorting and filtering based on settings.
 *
 * @param context The application context for accessing ContentResolver.
 * @param sortOrder The desired sort order (Ascending/Descending).
 * @param sortBy The field to sort by (Title, Artist, etc.).
 * @param excludedFolders A list of folder paths to exclude from MediaStore queries.
 */
class SongsPagingSource(
    private val context: Context,
    private val sortOrder: SortOrder,
    private val sortBy: SortBy,
    private val excludedFolders: List<String>
) : PagingSource<Int, Song>() {

    companion object {
        private const val TAG = "SongsPagingSource"
    }

    /**
     * Reopens at the page next to the anchor, e.g. prevKey 2 gives 3 and a first page with nextKey
     * 1 gives 0; with no anchor it starts over at 0.
     */
    override fun getRefreshKey(state: PagingState<Int, Song>): Int? {
        return state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.let { closestPage ->
                closestPage.prevKey?.plus(1) ?: closestPage.nextKey?.minus(1)
            } ?: 0
        } ?: 0 // Default to page 0 if anchorPosition is null
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Song> {
        return try {
            val page = params.key ?: 0 // Start with page 0
            // Caps every page at 20 rows, so a requested loadSize of 60 still loads 20, and page 3
            // begins at row 60.
            val pageSize = minOf(params.loadSize, 20)

            Log.d(TAG, "Loading page: $page, requested pageSize: ${params.loadSize}, adjusted pageSize: $pageSize")

            // Fetch songs from MediaStore with filtering and sorting logic
            val songs = getSongsFromSystem(sortOrder, sortBy, excludedFolders, page, pageSize)

            // Page 0 has no previous key, and an empty page ends paging by leaving nextKey null.
            LoadResult.Page(
                data = songs,
                prevKey = if (page == 0) null else page - 1,
                nextKey = if (songs.isNotEmpty()) page + 1 else null
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error loading songs", e)
            LoadResult.Error(e)
        }
    }

    private suspend fun getSongsFromSystem(
        sortOrder: SortOrder,
        sortBy: SortBy,
        excludedFolders: List<String>,
        page: Int,
        pageSize: Int
    ): List<Song> {
        val songs = mutableListOf<Song>()

        // 1. Base selection clause: music files only
        var selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"

        // 2. Add exclusion logic for user-selected folders
        val selectionArgs = mutableListOf<String>()

        if (excludedFolders.isNotEmpty()) {
            // Check if the song's relative path does not contain any of the excluded folder paths.
            excludedFolders.forEach { folder ->
                selection += " AND ${MediaStore.Audio.Media.RELATIVE_PATH} NOT LIKE ?"
                // Wildcards on both sides exclude any path containing the folder text. A '%' or
                // '_' inside a folder name also acts as a wildcard.
                selectionArgs.add("%$folder%")
            }
        }

        // 3. Define the sort order string based on user preferences
        val sortOrderString = buildMediaStoreSortOrder(sortOrder, sortBy) ?: "${MediaStore.Audio.Media.DATE_ADDED} DESC"

        // Each page queries the whole sorted result again, and the cursor moves below pick out
        // this page's rows.
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStoreConfig.Song.projection,
            selection,
            selectionArgs.toTypedArray(),
            sortOrderString
        )

        // A null cursor gives an empty list, which load treats as the end of the data.
        cursor?.use {
            // Calculate the start index based on the page and page size
            val startIndex = page * pageSize
            if (startIndex > 0) {
                // The cursor starts before row 0, so move(40) stops at row 39 and the loop's first
                // moveToNext reads row 40 (page 2, size 20). A start past the last row yields no
                // songs.
                it.move(startIndex)
            }

            // Read up to 'pageSize' number of songs from the starting point
            while (it.moveToNext() && songs.size < pageSize) {
                songs.add(extractSongFromCursor(it))
            }
        }

        Log.d(TAG, "Fetched ${songs.size} songs from system")
        return songs
    }

    /**
     * Helper to extract a Song object from a cursor row.
     */
    private fun extractSongFromCursor(cursor: Cursor): Song {
        // Throws IllegalArgumentException if the projection lacks a column; load catches it and
        // returns LoadResult.Error.
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
        val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
        val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
        val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
        val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
        val albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
        val artistIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)

        // Get the necessary IDs
        val id = cursor.getLong(idColumn)
        val albumId = cursor.getLong(albumIdColumn)
        val artistId = cursor.getLong(artistIdColumn)

        // Build the required URIs
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        // An album id of zero or less gets no artwork URI.
        val artworkUri = if (albumId > 0) {
            albumId.asArtworkUri()
        } else {
            Uri.EMPTY
        }

        // Arguments are positional and must follow Song's parameter order. The MediaStore id
        // becomes the song id as text.
        return Song(
            0L,
            null,
            id.toString(),
            -1,
            artistId,
            albumId,
            uri,
            artworkUri,
            cursor.getString(nameColumn) ?: "Unknown Title",
            cursor.getString(artistColumn) ?: "Unknown Artist",
            cursor.getString(albumColumn) ?: "Unknown Album",
            "",
            cursor.getLong(durationColumn),
            cursor.getLong(dateAddedColumn),
            null,
            0,
            null,
            "Unknown",
            -1,
            -1,
            -1,
            0
        )
    }
}
