/*
 * Appends one Artist per MediaStore artist row to artistList. Each Artist combines song counts and
 * album data, which are fetched concurrently on the IO dispatcher, with the earliest DATE_ADDED
 * found for that artist in a scan of music rows. Once all artists are added, the whole list is
 * sorted with the saved artist sort preferences and its contents are replaced in place. Entries
 * already in the list before the call are sorted along with the new ones.
 */
package com.cymero.music.data.local

import android.net.Uri
import android.provider.MediaStore
import com.cymero.music.data.local.models.Artist
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun SongsDatasource.fillArtistsWithSongs(artistList: MutableList<Artist>, scope: CoroutineScope) {
    // Both lookups start in the caller's scope before either is awaited, so they overlap; a
    // failure in either one is thrown by its await.
    val songCountDeferred = scope.async(Dispatchers.IO) { getSongCountsForArtists() }
    val artistAlbumDataDeferred = scope.async(Dispatchers.IO) { getArtistsAlbumData() }
    val songCounts = songCountDeferred.await()
    val artistAlbumData = artistAlbumDataDeferred.await()
    
    // Earliest date added per artist, used for sorting by date
    val artistDateAdded = mutableMapOf<Long, Long>()
    val dateCursor = context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATE_ADDED),
        MediaStore.Audio.Media.IS_MUSIC + " != 0",
        null,
        null
    )
    // This keeps the minimum date per artist: for dates 300, 100 and 200, 300 is stored, 100
    // replaces it and 200 is skipped, which leaves 100.
    dateCursor?.use {
        val artistIdIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)
        val dateIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
        while (it.moveToNext()) {
            val artistId = it.getLong(artistIdIndex)
            val date = it.getLong(dateIndex)
            // Only update if this date is earlier than the stored one
            val existingDate = artistDateAdded[artistId]
            if (existingDate != null && date >= existingDate) continue
            artistDateAdded[artistId] = date
        }
    }

    // Load all artists in one query
    val cursor = context.contentResolver.query(
        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
        arrayOf(
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST
        ),
        null,
        null,
        null
    )

    // Artists with no entry in the lookups fall back to a count of 0, Uri.EMPTY, "Unknown Album"
    // and a date of 0.
    cursor?.use {
        while (it.moveToNext()) {
            val artistId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID))
            val artistName = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)) ?: "Unknown Artist"
            val songCount = songCounts[artistId] ?: 0
            val albumCover = artistAlbumData[artistId]?.first ?: Uri.EMPTY
            val topAlbum = artistAlbumData[artistId]?.second ?: "Unknown Album"
            val albumDateAdded = artistDateAdded[artistId] ?: 0L
            artistList.add(Artist(artistName, albumCover, topAlbum, songCount, artistId, albumDateAdded))
        }
    }

    if (artistList.isNotEmpty()) {
        val sortBy = preferencesDataSource.sortByArtist
        val sortOrder = preferencesDataSource.sortOrderArtist
        // SortBy.TITLE and any other value compare names ignoring case, while SortBy.DATE compares
        // the earliest date, so artists with date 0 come first in ascending order.
        val sortedList = artistList.sortedWith { artist1, artist2 ->
            if (sortBy == SortBy.TITLE) {
                artist1.artistName.compareTo(artist2.artistName, ignoreCase = true)
            } else if (sortBy == SortBy.DATE) {
                artist1.dateAdded.compareTo(artist2.dateAdded)
            } else {
                artist1.artistName.compareTo(artist2.artistName, ignoreCase = true)
            }
        }
        // Clearing and re-adding replaces the list's contents, and descending order is made by
        // reversing the ascending result.
        artistList.clear()
        artistList.addAll(if (sortOrder == SortOrder.DESCENDING) sortedList.reversed() else sortedList)
    }
}
