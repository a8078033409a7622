/*
 * Room data-access interface for playlists and their songs, where membership is stored as
 * playlist_song_cross_ref rows that pair a playlistId with a songId. Reads come back in three
 * forms: LiveData or Flow that re-emit when the queried tables change, one-shot suspend results,
 * and plain blocking calls that must run off the main thread. Lookups by name match playlistName
 * exactly.
 */
package com.cymero.music.data.local.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {

    /**
     * Finds the songs through a subquery on the cross-ref table, so each song row appears once
     * even if it is linked twice.
     */
    @Transaction
    @Query("SELECT * FROM song WHERE songId IN (SELECT songId FROM playlist_song_cross_ref WHERE playlistId = :playlistId)")
    fun getSongsFromPlaylist(playlistId: Long): LiveData<List<Song>>

    /**
     * Join form: unlike the IN subquery, a song linked twice to the same playlist comes back as
     * two rows.
     */
    @Query("SELECT * FROM song INNER JOIN playlist_song_cross_ref ON song.songId = playlist_song_cross_ref.songId WHERE playlist_song_cross_ref.playlistId = :playlistId")
    suspend fun getSongsFromPlaylistSync(playlistId: Long): List<Song>

    @Transaction
    @Query("SELECT * FROM playlist WHERE playlistName = :name")
    suspend fun getPlaylistIdByName(name: String): PlaylistEntity

    @Transaction
    @Query(value = "SELECT * FROM song WHERE songId IN (SELECT songId FROM playlist_song_cross_ref WHERE playlistId = :playlistId)")
    fun getSongsByPlaylistId(playlistId: Long): List<Song>

    @Query("SELECT EXISTS (SELECT * FROM playlist WHERE playlistId = :playlistId)")
    fun checkPlaylistExists(playlistId: Long): LiveData<Boolean>

    @Transaction
    @Insert
    suspend fun insertPlaylists(playlists: List<PlaylistEntity>)

    /**
     * With IGNORE, a conflicting insert is skipped and the returned row id is -1 instead of a new
     * playlistId.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun createPlaylist(playlistEntity: PlaylistEntity): Long

    @Query("SELECT * FROM playlist")
    fun getAllPlaylists(): Flow<List<PlaylistEntity>>

    @Transaction
    @Query("SELECT * FROM Playlist WHERE playlistId = :playlistId")
    fun getPlaylist(playlistId: Long): LiveData<PlaylistWithSongs>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSongsToPlaylist(songs: List<Song>)

    @Query("UPDATE playlist SET playlistName = :name WHERE playlistId = :playlistId")
    suspend fun renamePlaylist(playlistId: Long, name: String)

    @Delete
    suspend fun deletePlaylist(playlistEntity: PlaylistEntity)

    @Delete
    suspend fun deletePlaylists(playlistEntities: List<PlaylistEntity>)

    /**
     * Removes every membership row of the playlist and leaves the playlist and song rows in place.
     */
    @Transaction
    @Query("DELETE FROM playlist_song_cross_ref WHERE playlistId = :playlistId")
    suspend fun deletePlaylistSongs(playlistId: Long)

    @Query("SELECT * FROM playlist WHERE playlistName = :name")
    suspend fun getPlaylistByName(name: String): List<PlaylistEntity>

    @Query("SELECT MAX(priority) FROM playlist")
    suspend fun getMaxPriority(): Int

    /**
     * Matches playlists by name, so the songs of all playlists that share that name are merged
     * into one list.
     */
    @Transaction
    @Query("SELECT * FROM song WHERE songId IN (SELECT songId FROM playlist_song_cross_ref WHERE playlistId IN (SELECT playlistId FROM playlist WHERE playlistName = :playlistName))")
    fun getFavoriteSongsLiveData(playlistName: String): LiveData<List<Song>>

    @Transaction
    @Query("DELETE FROM playlist_song_cross_ref WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun deleteSongFromPlaylist(playlistId: Long, songId: String)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateSong(song: Song)

    /**
     * Links the playlist to its rows of the given songs; rows of other songs stay as they are.
     */
    @Query("INSERT OR IGNORE INTO playlist_song_cross_ref (playlistId, songId) SELECT playlistId, songId FROM songs WHERE playlistId = :playlistId AND mediaId IN (:mediaIds)")
    suspend fun linkPlaylistSongs(playlistId: Long, mediaIds: List<String>)

    /**
     * Loads every playlist with its songs through the PlaylistWithSongs relation, with the
     * playlist query and the song queries run in one transaction.
     */
    @Transaction
    @Query("SELECT * FROM PLAYLIST")
    suspend fun playlistsWithSongs(): List<PlaylistWithSongs>
}
