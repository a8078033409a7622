/*
 * Declares read access to the media library: folders, albums, artists, genres and songs as Flows,
 * along with a text search for songs. updateSortOrder returns nothing.
 */
package com.cymero.music.data.repository

import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.Album
import com.cymero.music.data.local.models.Artist
import com.cymero.music.data.local.models.Folder
import com.cymero.music.data.local.models.Genre
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder

import kotlinx.coroutines.flow.Flow

interface MediaRepository {
    fun getFolders(): Flow<List<Folder>?>
    fun getAlbums(): Flow<List<Album>?>
    /**
     * searchSongs returns a non-nullable list, unlike the other getters, whose list types allow
     * null.
     */
    fun searchSongs(query: String): Flow<List<Song>>
    fun getArtists(): Flow<List<Artist>?>
    fun getGenres(): Flow<List<Genre>?>
    fun getSongsList(): Flow<List<Song>?>
    fun updateSortOrder(sortOrder: SortOrder, sortBy: SortBy)


}
