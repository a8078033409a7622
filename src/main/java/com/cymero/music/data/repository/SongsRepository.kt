/*
 * Exposes the music library to the rest of the app as a thin layer over SongsDatasource,
 * SharedPrefs and SongDao. Read methods mostly hand back the datasource's Flows unchanged, so
 * callers collect them to follow updates. getSongsForGenre is the one read that reshapes data
 * itself, by filtering the full song flow. Playlist deletions are suspend functions passed
 * straight through to the datasource, while sort choices and folder exclusions are only written to
 * preferences here.
 */
package com.cymero.music.data.repository

import android.content.Context
import android.net.Uri

import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.db.SongDao
import com.cymero.music.data.local.models.Album
import com.cymero.music.data.local.models.AlbumArtistHeader
import com.cymero.music.data.local.models.Artist
import com.cymero.music.data.local.models.Folder
import com.cymero.music.data.local.models.Genre
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SongsRepository @Inject constructor(
    @param:ApplicationContext val context: Context,
    private val songsDatasource: SongsDatasource,
    private val preferencesDataSource: SharedPrefs,
    private val songDao: SongDao
) : MediaRepository {

    private val excludedFolders = listOf("Whatsapp Audio") // Specify folders to exclude
    /**
     * Fetched once when the repository is built, so every getGenres call returns this same Flow
     * instead of asking the datasource again.
     */
    private val genres = songsDatasource.getGenresWithSongs()
    /**
     * Matches on exact string equality, so "Rock" and "rock" count as different genres; for
     * example, songs with genres [Rock, Jazz, Rock] give the two Rock songs.
     */
    fun getSongsForGenre(genreName: String): Flow<List<Song>> = songsDatasource.songsFlow.map { songs -> songs.filter { it.genre == genreName } }
    override fun getAlbums(): Flow<List<Album>> {
        return songsDatasource.getAlbumsWithSongs()

    }

    override fun getArtists(): Flow<List<Artist>> {
        return songsDatasource.getArtistsWithSongs()
    }

    override fun getSongsList(): Flow<List<Song>> {
        return songsDatasource.songsFlow
    }

    /**
     * Unlike the other reads this returns a plain list rather than a Flow, so nothing notifies the
     * caller when the library changes.
     */
    fun getAllSongList(): ArrayList<Song> {
        return songsDatasource.allSongList
    }


    override fun getGenres(): Flow<List<Genre>> {
        return genres
    }

    override fun getFolders(): Flow<List<Folder>> {
        return songsDatasource.getListOfFolders()
    }


    fun getSongsByFolderId(folderPathUri: String): Flow<List<Song>> {
        return songsDatasource.getSongsByFolderId(folderPathUri = folderPathUri)
    }

    fun getDetailSongsByGenreId(genreId: Long): Flow<List<Song>> {
        return songsDatasource.getDetailSongsByGenre(genreId = genreId)
    }


    override fun searchSongs(query: String): Flow<List<Song>> {
        return songsDatasource.searchSongs(query)
    }

    fun getArtistDetailsByArtistId(artistId: Long): Flow<Pair<AlbumArtistHeader, List<Song>>> {
        return songsDatasource.getSongsByArtistId(artistId = artistId)
    }
    fun getSongsByAlbumId(albumId: Long): Flow<Pair<AlbumArtistHeader, List<Song>>> {
        return songsDatasource.getSongsByAlbumId(albumId = albumId)
    }

    suspend fun deleteSongItemByUri(playlistCreatorId: Long, mediaUri: Uri) {
        songsDatasource.deleteSongItemByUri(playlistCreatorId, mediaUri)
    }

    suspend fun deleteSongFromAllPlaylists(mediaUri: List<String>) {
        songsDatasource.deleteSongFromAllPlaylists(mediaUri)
    }
    suspend fun deleteSongsFromPlaylist(playlistCreatorId: Long, mediaUri: List<String>) {
        songsDatasource.deleteSongsFromPlaylist(playlistCreatorId, mediaUri)

    }

    /**
     * Both values are saved on every call, even when only one of them changed.
     */
    override fun updateSortOrder(sortOrder: SortOrder, sortBy: SortBy) {
        preferencesDataSource.saveSortOrder(sortOrder)
        preferencesDataSource.saveSortBy(sortBy)
    }

    /**
     * Only records the folder name in preferences; the repository does not refilter any of its
     * lists here.
     */
    fun excludeFolder(folder: String) {
        preferencesDataSource.addExcludedFolder(folder=folder)
    }

    /**
     * Reverses excludeFolder by removing the same name string, so the text must match what was
     * added.
     */
    fun includeFolder(folder: String) {
        preferencesDataSource.removeExcludedFolder(folder=folder)
    }





}
