/*
 * Declares how playlists and songs are stored: creating, finding, renaming and deleting playlists,
 * adding songs to them and removing songs, favorites, recently played and play counts. Results
 * come as Flow, LiveData or suspend returns. getSongsByPlaylistId is neither suspend nor
 * observable, so it returns its list directly to the caller.
 */
package com.cymero.music.data.repository

import androidx.lifecycle.LiveData

import com.cymero.music.data.local.db.PlaylistEntity
import com.cymero.music.data.local.db.PlaylistWithSongs
import com.cymero.music.data.local.db.Song

import kotlinx.coroutines.flow.Flow

interface RoomRepository {
    fun playlists(): Flow<List<PlaylistEntity>?>
    suspend fun createPlaylist(playlistEntity: PlaylistEntity): Long
    fun getPlaylist(playlistId: Long): LiveData<PlaylistWithSongs>
    fun getSongs(playListId: Long): LiveData<MutableList<Song>>
    fun getSongsByPlaylistId(playListId: Long): MutableList<Song>

    suspend fun removeSongFromPlaylist(songEntity: Song)
    fun checkPlaylistExists(playListId: Long): LiveData<Boolean>
    /**
     * This overload takes a name instead of an id. It suspends and returns the matching
     * PlaylistEntity list rather than a LiveData Boolean.
     */
    suspend fun checkPlaylistExists(playlistName: String): MutableList<PlaylistEntity>
    suspend fun deleteSongs(songs: MutableList<Song>)
    suspend fun addFavoriteSong(song: Song)
    suspend fun removeFavoriteSong(song: Song)
    suspend fun insertSongs(songs: MutableList<Song>)
    suspend fun getRecentlyId(): Long

    suspend fun addSongToExistingPlaylist(song: Song, playlistId: Long)

    suspend fun deletePlaylistSongs(playlists: MutableList<PlaylistEntity>)
    suspend fun deleteSongsInPlaylist(songs: MutableList<Song?>)

    suspend fun playlistWithSongs(): MutableList<PlaylistWithSongs>

    /**
     * The result is nullable, so callers must handle a null playlist id.
     */
    suspend fun getPlaylistIdByName(name: String): Long?

    suspend fun deletePlaylistEntities(playlistEntities: List<PlaylistEntity>)

    suspend fun addRecentlyPlayed(song: Song)

    suspend fun getMostPlayId(): Long

    suspend fun updatePlayCountAndAddToMostlyPlayed(song: Song)
    suspend fun getMostlyPlayedSongs(): List<Song>?
    suspend fun getFavoriteSongs(): LiveData<List<Song>>
    suspend fun getMaxPriority(): Int
    suspend fun clearSongHistory()

    suspend fun renamePlaylistEntity(playlistId: Long, name: String)
}
