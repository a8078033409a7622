/*
 * Defines Room access to the songs table. Writes are suspend functions that insert, replace,
 * delete or update rows. They match rows by mediaId, and some also match by playlistId. Reads come
 * back as Flow or LiveData and are sorted by songOrder. The two transactional updateSongOrders
 * methods set songOrder from each song's position in a list, so the ordered queries then follow
 * that list.
 */
package com.cymero.music.data.local.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import androidx.room.Transaction

import kotlinx.coroutines.flow.Flow

@Dao
interface SongDao {
    @Insert(onConflict = REPLACE)
    suspend fun insertSong(song: Song)

    @Insert(onConflict = REPLACE)
    suspend fun insertSongs(songs: List<Song>)

    /**
     * With REPLACE, a row whose key conflicts is deleted and inserted again, and a song with no
     * matching row is simply inserted, so updateSong never fails because a row is missing.
     */
    @Insert(onConflict = REPLACE)
    suspend fun updateSong(song: Song)

    @Insert(onConflict = REPLACE)
    suspend fun updateSongs(songs: List<Song>)

    @Query("SELECT * FROM songs ORDER BY songOrder ASC")
    fun getAllSongs(): Flow<List<Song>>

    @Query("SELECT COUNT(*) FROM songs")
    suspend fun countSongs(): Int

    @Delete
    suspend fun deleteSongs(songs: List<Song>)

    /**
     * The filter uses mediaId alone, so every row with that id is returned, and the list is empty
     * when none match.
     */
    @Query("SELECT * FROM songs WHERE mediaId = :mediaId")
    suspend fun getSongByMediaId(mediaId: String): List<Song>

    @Query("UPDATE songs SET isFavorite = :isFavorite WHERE mediaId = :mediaId")
    suspend fun updateFavoriteStatus(mediaId: String, isFavorite: Boolean)

    @Query("DELETE FROM songs WHERE mediaId = :mediaId")
    suspend fun deleteSongByMediaId(mediaId: String)

    @Delete
    suspend fun deleteSong(song: Song)

    @Query("DELETE FROM songs WHERE mediaId IN (:mediaIds)")
    suspend fun deleteSongsByMediaIds(mediaIds: List<String>)

    /**
     * This delete is limited to one playlistId, while deleteSongFromAllPlaylists below drops every
     * row whose mediaID is in the list, whatever its playlist.
     */
    @Query("DELETE FROM songs WHERE playlistId = :playlistCreatorId AND mediaID IN (:mediaUriList)")
    suspend fun deleteSongsFromPlaylist(playlistCreatorId: Long, mediaUriList: List<String>)

    @Query("DELETE FROM songs WHERE mediaID IN (:mediaUriList)")
    suspend fun deleteSongFromAllPlaylists(mediaUriList: List<String>)

    @Query("SELECT * FROM songs WHERE playlistId = :playlistId ORDER BY songOrder ASC")
    fun getSongsByPlaylist(playlistId: Long): LiveData<List<Song>>

    @Query("SELECT * FROM songs WHERE isFavorite = 1 ORDER BY songOrder ASC")
    fun getFavoriteSongs(): Flow<List<Song>>

    @Query("DELETE FROM songs WHERE playlistId = :playlistCreatorId AND mediaID = :mediaUri")
    suspend fun deleteSongByPlaylistAndUri(playlistCreatorId: Long, mediaUri: String)

    @Query("UPDATE songs SET songOrder = :songOrder WHERE mediaId = :mediaId")
    suspend fun updateSongOrder(mediaId: String, songOrder: Int)

    @Query("UPDATE songs SET songOrder = :songOrder WHERE playlistId = :playlistCreatorId AND mediaID = :mediaId")
    suspend fun updateSongOrderInPlaylist(
        playlistCreatorId: Long,
        mediaId: String,
        songOrder: Int
    )

    /**
     * Each song's list index becomes its songOrder: [a, b, c] sets a=0, b=1, c=2. The transaction
     * commits all the updates together or none of them. Since updateSongOrder matches on mediaId
     * only, every row sharing that id gets the same index.
     */
    @Transaction
    suspend fun updateSongOrders(songs: List<Song>) {
        songs.mapIndexed { index, song -> song.mediaId to index }
            .forEach { (mediaId, index) ->
                updateSongOrder(mediaId, index)
            }
    }

    /**
     * Does the same as the overload above but only touches rows in the given playlistCreatorId, so
     * the same song's order in other playlists stays as it was.
     */
    @Transaction
    suspend fun updateSongOrders(playlistCreatorId: Long, songs: List<Song>) {
        songs.mapIndexed { index, song -> song.mediaId to index }
            .forEach { (mediaId, index) ->
                updateSongOrderInPlaylist(playlistCreatorId, mediaId, index)
            }
    }
}
