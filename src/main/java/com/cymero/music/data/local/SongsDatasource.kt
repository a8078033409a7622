/*
 * Reads the device's audio collection from MediaStore and turns its rows into Song, Album, Artist,
 * Genre and Folder lists. Several of these are cold flows that query when collected and emit once.
 * One eagerly started StateFlow, songsFlow, watches the audio collection through two content
 * observers. Alongside it, an observer keeps the Room song table in step through SongDao by
 * seeding it, deleting vanished rows, renumbering and reinserting. Sort settings come from
 * SharedPrefs and are applied either by compareSongs or by per-list comparators that sort
 * ascending and reverse for descending. The rest deletes tracks with the Android 11 confirmation
 * request, removes playlist rows, edits tags through jaudiotagger and MediaStore, and reads single
 * metadata fields, sharing state through the static LibraryFragment flags and
 * DELETE_REQUEST_SONGS_SIZE.
 */
package com.cymero.music.data.local

import android.Manifest
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.db.SongDao
import com.cymero.music.data.local.models.Album
import com.cymero.music.data.local.models.AlbumArtistHeader
import com.cymero.music.data.local.models.Artist
import com.cymero.music.data.local.models.Folder
import com.cymero.music.data.local.models.Genre
import com.cymero.music.mediastore.util.MediaStoreConfig
import com.cymero.music.mediastore.util.asArtworkUri
import com.cymero.music.mediastore.util.getLong
import com.cymero.music.mediastore.util.getString
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.fragments.library.LibraryFragment
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import com.cymero.music.utils.buildMediaStoreSortOrder
import com.cymero.music.viewmodel.SharedViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.OutputStream
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Hilt keeps one instance per application component. songsFlow is built while the instance is
 * constructed, so the content observers are registered and the first MediaStore read starts as
 * soon as anything injects this class. The flow { } builders run their queries again on every
 * collection. The getSongsFor… helpers, allSongList and getRecentlyAddedSongs query on the calling
 * thread.
 */
@Singleton
class SongsDatasource @Inject constructor(
    @ApplicationContext val context: Context,
    private val songDao: SongDao,
    @Named("IOScope") private val provideCoroutineScopeIO: CoroutineScope,
    internal val preferencesDataSource: SharedPrefs
) {

    /**
     * Starts as an empty list and changes only when the callbackFlow in getSongsWithLiveUpdates
     * sends. Eagerly means collection begins at construction, not with the first subscriber, and
     * lasts as long as provideCoroutineScopeIO. A search made before the first send therefore
     * returns an empty list, then updates.
     */
    val songsFlow: StateFlow<List<Song>> = getSongsWithLiveUpdates()


    /**
     * Filters and sorts the latest songsFlow value again each time it changes. The sort defaults
     * are read from preferences when the call is made, so a later preference change does not
     * affect a flow already returned. Matching is a case-insensitive substring test on title,
     * artist or album, and an empty query matches every song, because every string contains the
     * empty string. Example: the query "Rock" keeps a song whose album is "Classic Rock Hits".
     */
    fun searchSongs(
        query: String,
        sortOrder: SortOrder = preferencesDataSource.sortOrder,
        sortBy: SortBy = preferencesDataSource.sortBy
    ): Flow<List<Song>> {
        // Lowercased once here and captured by the map lambda, so each emission lowercases only
        // the song fields.
        val normalizedQuery = query.lowercase()
        return songsFlow.map { songs ->
            songs
                .filter { song ->
                    song.title.lowercase().contains(normalizedQuery) ||
                            song.artist.lowercase().contains(normalizedQuery) ||
                            song.album.lowercase().contains(normalizedQuery)
                }
                .sortedWith { song1, song2 -> compareSongs(song1, song2, sortOrder, sortBy) }
        }
    }


    /**
     * Runs getSongsForFolder when collected and emits one sorted list. There is no flowOn here, so
     * the MediaStore query runs on the collector's dispatcher. folderPathUri is matched as a
     * directory path under the rules in getSongsForFolder.
     */
    fun getSongsByFolderId(
        sortOrder: SortOrder = preferencesDataSource.sortOrder,
        sortBy: SortBy = preferencesDataSource.sortBy,
        folderPathUri: String,
    ): Flow<List<Song>> = flow {
        val unsortedData = getSongsForFolder(folderPathUri)
        // sortedWith already returns an empty list for empty input, so this branch only skips that
        // call. An empty folder emits the queried list as it is.
        val returnedData = if (unsortedData.isNotEmpty()) {
            // sortedWith is stable, so songs that compare equal, such as two with the same artist
            // under ARTIST, keep the title-ascending order the query returned.
            unsortedData.sortedWith { song1, song2 ->
                compareSongs(
                    song1,
                    song2,
                    sortOrder,
                    sortBy
                )
            }
        } else {
            unsortedData
        }
        emit(returnedData)
    }

    /**
     * Emits one pair of header and songs. The defaults come from the album sort settings, not the
     * general song ones. There is no flowOn, so the query runs on the collector's dispatcher.
     */
    fun getSongsByAlbumId(
        sortOrder: SortOrder = preferencesDataSource.sortOrderAlbum,
        sortBy: SortBy = preferencesDataSource.sortByAlbum,
        albumId: Long,
    ): Flow<Pair<AlbumArtistHeader, List<Song>>> = flow {
        val unsortedData = getSongsForAlbum(albumId)
        var header = AlbumArtistHeader()
        // The header takes the album name of the first row in title order; every row carries the
        // same album id. With no rows, the header stays the default AlbumArtistHeader().
        if (unsortedData.isNotEmpty()) {
            header = AlbumArtistHeader(unsortedData[0].album)
        }
        val returnedData = if (unsortedData.isNotEmpty()) {
            unsortedData.sortedWith { song1, song2 ->
                compareSongs(
                    song1,
                    song2,
                    sortOrder,
                    sortBy
                )
            }
        } else {
            unsortedData
        }
        emit(
            Pair(
                header,
                returnedData
            )
        )
    }

    /**
     * Same shape as getSongsByAlbumId, but keyed by artist id and sorted by the artist sort
     * settings. flowOn moves the query to Dispatchers.IO, off the collector's thread.
     */
    fun getSongsByArtistId(
        sortOrder: SortOrder = preferencesDataSource.sortOrderArtist,
        sortBy: SortBy = preferencesDataSource.sortByArtist,
        artistId: Long,
    ): Flow<Pair<AlbumArtistHeader, List<Song>>> = flow {
        val unsortedData = getSongsForArtist(artistId)
        var header = AlbumArtistHeader()
        if (unsortedData.isNotEmpty()) {
            header = AlbumArtistHeader(unsortedData[0].artist)
        }
        // No empty check is needed here, because sortedWith on an empty list returns an empty
        // list.
        val returnedData =
            unsortedData.sortedWith { song1, song2 -> compareSongs(song1, song2, sortOrder, sortBy) }
        emit(
            Pair(
                header,
                returnedData
            )
        )
    }
        .flowOn(Dispatchers.IO)

    /**
     * Builds one Artist per row of the artists table by joining three MediaStore reads: the
     * artists table, per-artist music counts and each artist's latest album. coroutineScope waits
     * for both async children before the flow emits. A failure in one child cancels the other and
     * is thrown to the collector.
     */
    fun getArtistsWithSongs(): Flow<List<Artist>> = flow {
        val artists = mutableListOf<Artist>()

        coroutineScope {
            // Both async calls inherit the collector's context, since this flow has no flowOn.
            // They can overlap with the artists query only if that context has more than one
            // thread.
            val songsPerArtistDeferred = async { getSongCountsForArtists() }
            val artistsAlbumsDeferred = async { getArtistsAlbumData() }

            // The raw column names match MediaStore.Audio.Artists._ID and ARTIST, which the loop
            // looks up with getColumnIndexOrThrow, so a different name here would throw there. The
            // SQL order is replaced by the Kotlin sort below.
            val artistsCursor: Cursor? = context.contentResolver.query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                arrayOf("_id", "artist"),
                null,
                null,
                "artist ASC"
            )

            // Awaited only after the artists query has been issued, so all three reads can be in
            // progress at once.
            val artistsCount: Map<Long, Int> = songsPerArtistDeferred.await()
            val artistsAlbums: Map<Long, Pair<Uri, String>> = artistsAlbumsDeferred.await()

            // Rows are walked only after both maps are ready, so each artist is joined to its
            // count and album in a single pass.
            artistsCursor?.use { cursor ->
                while (cursor.moveToNext()) {
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)
                    val artistId: Long = cursor.getLong(idColumn)

                    val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)
                    val artistName = cursor.getString(nameColumn) ?: "Unknown Artist"

                    // Counts cover only rows with IS_MUSIC = 1. An artist whose tracks are all
                    // non-music is still listed, with a count of 0.
                    val songsPerArtist: Int = artistsCount[artistId] ?: 0

                    // Artists missing from getArtistsAlbumData get a placeholder cover: a 50 by 50
                    // transparent rectangle with a 1 pixel white stroke, rendered to a bitmap and
                    // passed to asArtworkUri. Their own name is used as the top album. A new
                    // bitmap is made for each such artist.
                    val artistAlbum = artistsAlbums[artistId] ?: run {
                        val gradientDrawable = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            setColor(Color.TRANSPARENT)
                            setSize(50, 50)
                            setStroke(1, Color.WHITE)
                        }
                        gradientDrawable.toBitmap().asArtworkUri(context = context) to artistName
                    }

                    artists.add(
                        Artist(
                            artistId = artistId,
                            artistName = artistName,
                            songCount = songsPerArtist,
                            albumCover = artistAlbum.first,
                            topAlbum = artistAlbum.second
                        )
                    )
                }
            }

            // Both comparator branches compare artistName ignoring case, so the sortBy preference
            // never changes the order; only ascending or descending does. Descending reverses the
            // ascending list. Example: the names b, A, c become A, b, c ascending and c, b, A
            // descending.
            if (artists.isNotEmpty()) {
                val sortByEnum  = preferencesDataSource.sortByArtist
                val sortOrderEnum  = preferencesDataSource.sortOrderArtist
                val comparator: (Artist, Artist) -> Int = { artist1, artist2 ->
                    when (sortByEnum) {
                        SortBy.TITLE -> artist1.artistName.compareTo(artist2.artistName, ignoreCase = true)
                        else -> artist1.artistName.compareTo(artist2.artistName, ignoreCase = true)
                    }
                }
                val sortedArtists = when (sortOrderEnum) {
                    SortOrder.ASCENDING -> artists.sortedWith(comparator)
                    SortOrder.DESCENDING -> artists.sortedWith(comparator).reversed()
                }

                // Refills the same list instance instead of emitting sortedArtists, keeping the
                // single emit below.
                artists.clear()
                artists.addAll(sortedArtists)
            }
        }

        // A null cursor leaves the list empty, and the empty list is still emitted.
        emit(artists)
    }
    /**
     * Reads the earliest added date of each album from the media table, then reads the albums
     * table, and emits one sorted list on Dispatchers.IO. The first query must finish before any
     * Album is built, because each Album takes its dateAdded from that map.
     */
    fun getAlbumsWithSongs(): Flow<List<Album>> = flow {
        val albums = mutableListOf<Album>()
        val projection = arrayOf(
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS
        )

        Log.d("hsjfsj", "sortOrder ${MediaStore.Audio.Albums.ALBUM} ASC")
        val albumAddedDatesCursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_ADDED
            ),
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            null
        )
        val albumAddedDatesMap = mutableMapOf<Long, Long>()
        // Keeps the smallest DATE_ADDED per album. Example: album 7 with tracks added at 1000 and
        // 900 seconds maps to 900, so sorting by DATE orders albums by their oldest music track.
        albumAddedDatesCursor?.use { cursor ->
            val albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val dateAddedCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            while (cursor.moveToNext()) {
                val albumId = cursor.getLong(albumIdCol)
                val dateAdded = cursor.getLong(dateAddedCol)
                if (!albumAddedDatesMap.containsKey(albumId) || dateAdded < albumAddedDatesMap[albumId]!!) {
                    albumAddedDatesMap[albumId] = dateAdded
                }
            }
        }
        // This query has no IS_MUSIC filter, so an album with no music track still appears. Its
        // dateAdded falls back to 0, which puts it first under DATE ascending.
        val albumsCursor: Cursor? = context.contentResolver.query(
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            "${MediaStore.Audio.Albums.ALBUM} ASC"
        )
        albumsCursor?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)
            val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)
            val numSongsColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS)

            while (cursor.moveToNext()) {
                val albumId = cursor.getLong(idColumn)
                // Null album and artist names become fixed placeholders, so every Album gets text.
                // The art URI below is the albumart path with the album id as its last segment,
                // and it is built whether or not the album has artwork.
                val albumName = cursor.getString(albumColumn) ?: "Unknown Album"
                val artistName = cursor.getString(artistColumn) ?: "Unknown Artist"
                // NUMBER_OF_SONGS is read as text and parsed; null or non-numeric text gives 0.
                val songCountStr = cursor.getString(numSongsColumn)
                val songCount = songCountStr?.toIntOrNull() ?: 0
                // Build album art URI
                val albumArtUri = ContentUris.withAppendedId(
                    "content://media/external/audio/albumart".toUri(),
                    albumId
                )
                // Albums with no IS_MUSIC track have no entry in the map and get 0.
                val dateAdded = albumAddedDatesMap[albumId] ?: 0L
                albums.add(
                    Album(
                        albumId = albumId,
                        artUri = albumArtUri,
                        name = albumName,
                        artist = artistName,
                        songCount = songCount,
                        dateAdded = dateAdded
                    )
                )
            }
        }
        
        if (albums.isNotEmpty()) {
            val sortByEnum  = preferencesDataSource.sortByAlbum
            val sortOrderEnum  = preferencesDataSource.sortOrderAlbum
            Log.d("hsjfsj", sortByEnum.toString())
            Log.d("hsjfsj", sortOrderEnum.toString())
            // TITLE and DATE are honoured here; ARTIST, ALBUM and DURATION fall back to name
            // order. DATE compares the earliest-added seconds taken from albumAddedDatesMap.
            val comparator: (Album, Album) -> Int = { album1, album2 ->
                when (sortByEnum) {
                    SortBy.TITLE -> album1.name.compareTo(album2.name, ignoreCase = true)
                    SortBy.DATE  -> album1.dateAdded.compareTo(album2.dateAdded)
                    // Handle other options or default to title sorting
                    else -> album1.name.compareTo(album2.name, ignoreCase = true)
                }
            }
            val sortedAlbums = when (sortOrderEnum) {
                SortOrder.ASCENDING -> albums.sortedWith(comparator)
                SortOrder.DESCENDING -> albums.sortedWith(comparator).reversed()
            }

            albums.clear()
            albums.addAll(sortedAlbums)
        }

        emit(albums)
    }.flowOn(Dispatchers.IO)

    /**
     * notifyChange returns at once, and the reload runs later in the observers' own coroutines.
     * Passing null as the observer means no registered observer is left out of the notification.
     */
    fun refreshSongs() {
        // The observers registered for songsFlow reload the songs on this change.
        context.contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
    }


    /**
     * A computed property, so every read runs a full MediaStore query and sort on the calling
     * thread and returns a new list. One change can therefore cause several queries in
     * getSongsWithLiveUpdates. Each Song gets parentMediaId -1 and its date in seconds, as stored
     * in DATE_ADDED, while getRecentlyAddedSongs stores milliseconds.
     */
    val allSongList: ArrayList<Song>
        get() {
            val itemList = ArrayList<Song>()

            // IS_MUSIC query: excludes phone and other types of audio files
            val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"


            val projection = arrayOf(
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.GENRE
            )
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // The query has no SQL sort order; the list is sorted in Kotlin below by the song
            // preferences.
            val cursor = context.contentResolver.query(uri, projection, selection, null, null)
            if (cursor != null) {
                // An empty result leaves moveToFirst false and the list empty. getColumnIndex
                // returns -1 for a missing column instead of throwing; every column read here is
                // in the projection.
                if (cursor.moveToFirst()) {
                    val titleC = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
                    val idC =
                        cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                    val artistIdC =
                        cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)
                    val artistC =
                        cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                    val albumIdC =
                        cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
                    val albumC =
                        cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                    val durationC =
                        cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                    val pathColumn =
                        cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                    val dateAddedC =
                        cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                    val genreC = cursor.getColumnIndex(MediaStore.Audio.Media.GENRE)

                    do {
                        val thisId = cursor.getLong(idC)
                        val thisTitle = cursor.getString(titleC)
                        val thisArtistId = cursor.getLong(artistIdC)
                        val thisArtist = cursor.getString(artistC)
                        val thisAlbumId = cursor.getLong(albumIdC)
                        val thisAlbum = cursor.getString(albumC)
                        // DURATION is read as an Int and widened to Long for Song.duration.
                        val thisDuration = cursor.getInt(durationC)
                        val filePath = cursor.getString(pathColumn)
                        val thisDateAdded = cursor.getLong(dateAddedC)
                        itemList.add(
                            Song(
                                mediaId = thisId.toString(),
                                parentMediaId = -1,
                                title = thisTitle,
                                mediaUri = ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    thisId
                                ),
                                artistId = thisArtistId,
                                artist = thisArtist,
                                albumId = thisAlbumId,
                                album = thisAlbum,
                                duration = thisDuration.toLong(),
                                date = thisDateAdded,  // This is the date added timestamp
                                songPath = filePath,
                                genre = cursor.getString(genreC)
                            )
                        )
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            // Check if the list is not empty
            if (itemList.isNotEmpty()) {
                val sortByEnum  = preferencesDataSource.sortBy
                val sortOrderEnum  = preferencesDataSource.sortOrder
                // Every Song here is built with a date from the cursor, so the !! in the DATE
                // branch always has a value to unwrap. Unlike compareSongs, descending reverses
                // the ascending list, so songs that compare equal come out in the reverse of their
                // query order.
                val comparator: (Song, Song) -> Int = { song1, song2 ->
                    when (sortByEnum) {
                        SortBy.TITLE -> song1.title.compareTo(song2.title, ignoreCase = true)
                        SortBy.ARTIST -> song1.artist.compareTo(song2.artist, ignoreCase = true)
                        SortBy.ALBUM -> song1.album.compareTo(song2.album, ignoreCase = true)
                        SortBy.DATE -> song1.date!!.compareTo(song2.date!!)
                        SortBy.DURATION -> song1.duration.compareTo(song2.duration)
                        else -> song1.title.compareTo(song2.title, ignoreCase = true)
                    }
                }
                val sortedSongs = when (sortOrderEnum) {
                    SortOrder.ASCENDING -> itemList.sortedWith(comparator)
                    SortOrder.DESCENDING -> itemList.sortedWith(comparator).reversed()
                }
                itemList.clear()
                itemList.addAll(sortedSongs)
            }

            return itemList
        }

    /**
     * Blocking query for one album's music tracks, in title order. Columns are read by name with
     * getColumnIndexOrThrow, so MediaStoreConfig.Song.projection must include each of them or the
     * call throws IllegalArgumentException. albumId on each Song is the argument, artworkUri is
     * set to null, and date is left at Song's default.
     */
    fun getSongsForAlbum(albumId: Long): MutableList<Song> {
        val songList = mutableListOf<Song>()
        // The id is bound through selectionArgs rather than written into the SQL text.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.ALBUM_ID} = ?"
        val selectionArgs = arrayOf(albumId.toString())
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStoreConfig.Song.projection,
            selection,
            selectionArgs,
            sortOrder
        )
        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                val title = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                val artist = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                val album = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
                val duration = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                val mediaUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                songList.add(
                    Song(
                        mediaId = id.toString(),
                        parentMediaId = -1,
                        title = title,
                        artworkUri = null,
                        mediaUri = mediaUri,
                        artistId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
                        artist = artist,
                        albumId = albumId,
                        album = album,
                        duration = duration,
                        songPath = path,
                    )
                )
            }
        }
        return songList
    }

    /**
     * Builds the StateFlow behind songsFlow. Inside one callbackFlow it registers two observers on
     * the audio collection: contentObserver keeps the Room table in step, while
     * SongsContentObserver and sendAllSongs feed the flow. It also seeds Room once when the table
     * is empty. The producer lives until provideCoroutineScopeIO is cancelled, and then awaitClose
     * unregisters both observers.
     */
    private fun getSongsWithLiveUpdates(): StateFlow<List<Song>> {
        return callbackFlow<ArrayList<Song>> {
            // Shared by every onChange coroutine. Each path that reaches insertSongs below has
            // first reloaded this list in the refresh branch.
            var songs = mutableListOf<Song>()
            // A null Handler means onChange is called on a binder thread, so the work is moved
            // into a coroutine. launch uses the producer scope, so coroutines still running are
            // cancelled when the flow closes.
            val contentObserver = object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean, changeUri: Uri?) {
                    launch(Dispatchers.IO) {
                        // When the preference flag is set, songs is reloaded here. It only reaches
                        // the insert at the end if the branch below does not return first.
                        if (preferencesDataSource.isNewFilesIncoming) {
                            songs = allSongList
                        }
                        Log.d("SongDataviewModel", "ContentObserver: ${LibraryFragment.isNewFilesIncoming}")
                        Log.d("SongDataviewModel", "Library's View: ${LibraryFragment.isRefresh}")

                        Log.d("SongDataviewModel", "ContentObserver: ${preferencesDataSource.isNewFilesIncoming}")
                        Log.d("SongDataviewModel", "Library's View: ${preferencesDataSource.isRefresh}")
                        // Refresh path. The preference flags and the fragment flag are cleared
                        // before the reload, so a change arriving during the reload finds them
                        // already false. The list is then inserted at the end.
                        if (LibraryFragment.isNewFilesIncoming  || LibraryFragment.isRefresh  ) {
                            preferencesDataSource.isNewFilesIncoming = false
                            preferencesDataSource.isRefresh = false
                            LibraryFragment.checkNewFilesIncomingOrChange = false
                            songs = allSongList
                        } else {
                            // This is the else of the check above, so
                            // LibraryFragment.isNewFilesIncoming is already false here, and only
                            // isFragmentVisible decides whether stale rows are pruned. When it is
                            // false, the change is ignored.
                            if (LibraryFragment.isNewFilesIncoming  || LibraryFragment.isFragmentVisible) {
                                val songItems = allSongList.toSongsList()
                                // first() takes one snapshot of the Room flow. Rows are matched
                                // only by mediaId, so every returned row whose mediaId is gone
                                // from MediaStore is deleted.
                                val songEntities = songDao.getAllSongs().first()

                                // Example: MediaStore holds ids 3 and 5, and Room has rows for 3,
                                // 5 and 9. songsNotFound then holds the row for 9, which is
                                // deleted, and the remaining library rows are renumbered.
                                val mediaSet = songItems.map { it.mediaId }.toSet()
                                // delete song items that are not available in media store anymore
                                val songsNotFound = songEntities.filter { it.mediaId !in mediaSet }
                                Log.d("hisdjfksj4", "songs not found: ${songsNotFound.size} --> mediaSet: $mediaSet -- songEntities: ${songEntities.size} ")
                                LibraryFragment.checkNewFilesIncomingOrChange = false
                                if (songsNotFound.isNotEmpty()) {
                                    songDao.deleteSongs(songsNotFound)
                                    observeFetchBackSorterSongs()
                                    Log.d("hisdjfksj2", "songs not found delete deleted and observeFetchBackSorterSongs being called")
                                }
                            }

                            // Returns without inserting, so this path only removes rows and never
                            // adds new tracks to Room.
                            return@launch
                        }
                        // Writes the reloaded list as library rows with songId set to minus
                        // mediaId. How rows already present are treated depends on the conflict
                        // handling of SongDao.insertSongs.
                        songDao.insertSongs(songs.toSongsList())
                    }
                }
            }
            // notifyForDescendants is true, so changes to single items, whose URIs extend this
            // one, also reach the observer.
            context.contentResolver.registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true,
                contentObserver
            )
            // Sends the songs now and again on each change of the audio collection.
            val songsObserver = SongsContentObserver(Ref.ObjectRef(), this, this@SongsDatasource)
            context.contentResolver.registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true,
                songsObserver
            )
            sendAllSongs(this@SongsDatasource)

            // Fill the database on first start when it holds no songs yet
            launch(Dispatchers.IO) {
                // Runs on IO inside the producer scope. takeIf turns an empty MediaStore result
                // into null, so nothing is written then. Otherwise the rows go in only while
                // countSongs() is below 1. Example: a first start with 200 tracks inserts 200
                // rows, while a later start with any row present inserts none.
                val songsFromMediaStore = allSongList.toSongsList().takeIf { it.isNotEmpty() }
                if (songsFromMediaStore != null) {
                    if (songDao.countSongs() < 1) {
                        songDao.insertSongs(songsFromMediaStore)
                    }
                }
            }

            // Suspends the producer until the flow is cancelled. With SharingStarted.Eagerly in
            // stateIn, that happens only when provideCoroutineScopeIO is cancelled.
            awaitClose {
                context.contentResolver.unregisterContentObserver(contentObserver)
                context.contentResolver.unregisterContentObserver(songsObserver)
            }
        }
            .flowOn(Dispatchers.IO)
            .stateIn(
                provideCoroutineScopeIO,
                SharingStarted.Eagerly,
                emptyList()
            )

    }
    /**
     * Queries the members of one genre and emits one list. MediaStore does the sorting, using the
     * ORDER BY text from buildMediaStoreSortOrder, not compareSongs. Columns are read through the
     * name-based getLong and getString helpers imported from mediastore.util. There is no flowOn,
     * so the query runs on the collector's dispatcher.
     */
    fun getDetailSongsByGenre(
        sortOrder: SortOrder = preferencesDataSource.sortOrderGenres,
        sortBy: SortBy = preferencesDataSource.sortByGenres,
        genreId: Long,
    ): Flow<List<Song>> = flow {
        val songList = mutableListOf<Song>()
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
            MediaStoreConfig.Song.projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            buildMediaStoreSortOrder(sortOrder, sortBy)
        )
        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getLong(MediaStore.Audio.Media._ID)
                val title = it.getString(MediaStore.Audio.Media.TITLE)
                val artist = it.getString(MediaStore.Audio.Media.ARTIST)
                val album = it.getString(MediaStore.Audio.Media.ALBUM)
                val duration = it.getLong(MediaStore.Audio.Media.DURATION)
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                songList.add(Song(mediaId = id.toString(),
                    parentMediaId = -1,
                    albumId = it.getLong(MediaStore.Audio.Media.ALBUM_ID),
                    songPath =  it.getString(MediaStore.Audio.Media.DATA),
                    title =  title, artist=  artist, album= album, duration=  duration, mediaUri = uri,
                    artistId = it.getLong(MediaStore.Audio.Media.ARTIST_ID)
                ))
            }
        }
        emit(songList)
    }
    /**
     * Blocking query for one artist's music tracks, in title order. Column indexes are resolved
     * once before the loop, and getColumnIndexOrThrow fails for any column missing from
     * MediaStoreConfig.Song.projection. artistId on each Song is the argument, while artist is the
     * name from the row.
     */
    fun getSongsForArtist(artistId: Long): MutableList<Song> {
        val songList = mutableListOf<Song>()
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.ARTIST_ID} = ?"
        val selectionArgs = arrayOf(artistId.toString())
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStoreConfig.Song.projection,
            selection,
            selectionArgs,
            sortOrder
        )
        cursor?.use {
            val idCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val albumNameCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val artistMediaNameCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val pathColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

            while (it.moveToNext()) {
                    val id = it.getLong(idCol)
                    val title = it.getString(titleCol)
                    val albumName  =  it.getString(albumNameCol)
                    val albumId: Long = it.getLong(albumIdCol)
                    val duration: Long = it.getLong(durationCol)
                    val artist =  it.getString(artistMediaNameCol)
                    val filePath = it.getString(pathColumn)
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                songList.add(
                    Song(mediaId = id.toString(),
                        parentMediaId = -1,
                        artistId = artistId,
                        albumId = albumId,
                        title = title,
                        mediaUri = uri,
                        artist = artist,
                        album = albumName,
                        duration = duration,
                        songPath =  filePath,
                    )
                )
            }
        }
        return songList
    }

    /**
     * Blocking query for the music tracks directly inside one directory, in title order, with the
     * same column rules as getSongsForArtist.
     */
    fun getSongsForFolder(folderPathUri: String): MutableList<Song> {
        val songList = mutableListOf<Song>()
        // Only files directly in the folder match: "/Music/Rock" takes "/Music/Rock/a.mp3", not
        // "/Music/Rock2/a.mp3" or "/Music/Rock/Live/b.mp3". A % or _ inside the argument also acts
        // as a wildcard.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.DATA} LIKE ? AND ${MediaStore.Audio.Media.DATA} NOT LIKE ?"
        // The argument must not end with a slash: "/Music/Rock/" yields the pattern
        // "/Music/Rock//%", which ordinary paths do not match. Paths from getListOfFolders come
        // from substringBeforeLast("/") and have no trailing slash.
        val selectionArgs = arrayOf("$folderPathUri/%", "$folderPathUri/%/%")
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStoreConfig.Song.projection,
            selection,
            selectionArgs,
            sortOrder
        )
        cursor?.use {
            val idCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val nameCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumNamecol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdcol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val pathColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            while (it.moveToNext()) {
                val id = it.getLong(idCol)
                val title = it.getString(nameCol)
                val artist =  it.getString(artistCol)
                val albumName  =  it.getString(albumNamecol)
                val albumId: Long = it.getLong(albumIdcol)
                val duration: Long = it.getLong(durationCol)
                val filePath = it.getString(pathColumn)
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                // folderPath is set to the argument, which is the song's own directory.
                songList.add(
                    Song(mediaId = id.toString(),
                        parentMediaId = -1,
                        title = title,
                        mediaUri = uri,
                        artistId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
                        artist = artist,
                        albumId = albumId,
                        album = albumName,
                        duration = duration,
                        songPath = filePath,
                        folderPath = folderPathUri,
                    )
                )
            }
        }
        return songList
    }
    /**
     * Emits the genres that have at least one music member, each with its member count, sorted by
     * the genre preferences on Dispatchers.IO. Each genre costs two member queries, one to test
     * for a row and one to count, so the work grows with the number of genres.
     */
    fun getGenresWithSongs(): Flow<List<Genre>> = flow {
        val genreList = mutableListOf<Genre>()

        val genreProjection = arrayOf(
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME
        )

        val genreCursor = context.contentResolver.query(
            MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
            genreProjection,
            null,
            null,
            null
        )

        genreCursor?.use { gCursor ->
            val idColumn = gCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID)
            val nameColumn = gCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)

            while (gCursor.moveToNext()) {
                val genreId = gCursor.getLong(idColumn)
                val genreName = gCursor.getString(nameColumn) ?: "Unknown Genre"

                val countCursor = context.contentResolver.query(
                    MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    arrayOf(MediaStore.Audio.Media._ID),
                    "${MediaStore.Audio.Media.IS_MUSIC} = 1",
                    null,
                    null
                )

                // A null cursor or an empty result leaves hasMusic false, and the genre is left
                // out of the list.
                val hasMusic: Boolean = countCursor?.use { it.moveToFirst() } ?: false

                if (hasMusic) {
                    // Get Song Count for Genre
                    val songCounts = getSongCountForGenre(genreId)
                    val genreUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        genreId
                    )
                    genreList.add(Genre(genreId, genreName, uri = genreUri,  sizeOfSongs = songCounts))
                }

            }
        }

        if (genreList.isNotEmpty()) {
            val sortByEnum  = preferencesDataSource.sortByGenres
            val sortOrderEnum  = preferencesDataSource.sortOrderGenres
            // Both branches compare names ignoring case, so only ascending or descending changes
            // the order.
            val comparator: (Genre, Genre) -> Int = { genre1, genre2 ->
                when (sortByEnum) {
                    SortBy.TITLE -> genre1.name.compareTo(genre2.name, ignoreCase = true)
                    // Handle other options or default to title sorting
                    else -> genre1.name.compareTo(genre2.name, ignoreCase = true)
                }
            }
            val sortedGenres = when (sortOrderEnum) {
                SortOrder.ASCENDING -> genreList.sortedWith(comparator)
                SortOrder.DESCENDING -> genreList.sortedWith(comparator).reversed()
            }
            genreList.clear()
            genreList.addAll(sortedGenres)
        }
        emit(genreList)

    }.flowOn(Dispatchers.IO)
    /**
     * Counts member rows with IS_MUSIC != 0 through Cursor.count; a null cursor gives 0.
     */
    private fun getSongCountForGenre(genreId: Long): Int {
        val songCursor = context.contentResolver.query(
            MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
            arrayOf(MediaStore.Audio.Media._ID),
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            null
        )
        return songCursor?.use { it.count } ?: 0
    }
    /**
     * Works only from Android 11 and only when context is an Activity; in every other case it just
     * logs. The result comes back to the Activity under DELETE_REQUEST_CODE.
     */
    private fun requestDeleteConfirmation(
        context: Context,
        deleteUris: List<Uri>,

    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For Android 11+
            if (context is Activity) {
                try {
                    // createDeleteRequest builds a system request. If the user agrees, the system
                    // deletes the items itself, so this method deletes nothing.
                    val deleteRequest =
                        MediaStore.createDeleteRequest(context.contentResolver, deleteUris)
                    // The user's answer is not seen here; the Activity has to handle
                    // DELETE_REQUEST_CODE.
                    context.startIntentSenderForResult(
                        deleteRequest.intentSender,
                        DELETE_REQUEST_CODE,
                        null,
                        0,
                        0,
                        0
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.e("requestDeleteConfirmation", "Error sending delete request", e)
                }
            } else {
                Log.e(
                    "requestDeleteConfirmation",
                    "Context is not an Activity. Cannot request delete confirmation."
                )
            }
        } else {
            Log.e(
                "requestDeleteConfirmation",
                "Delete confirmation not supported below Android 11."
            )
        }
    }

    /**
     * mediaSize is a comma-separated id list, so "12,15" becomes ["12", "15"]; blank text does
     * nothing. The view model call and the flag write both run on the main thread.
     */
    private suspend fun updateDataAfterDelete(sharedViewModel: SharedViewModel, mediaSize: String) {
        withContext(Dispatchers.Main) {
            if (mediaSize.isNotBlank()) {
                val mediaIDs = mediaSize.split(",")
                sharedViewModel.removeMediaItemsByIds(mediaIDs)
                LibraryFragment.checkNewFilesIncomingOrChange = true
            }
        }
    }


    /**
     * Hands the media id strings straight to SongDao.
     */
    suspend fun deleteSongFromAllPlaylists(mediaUri: List<String>) {
        songDao.deleteSongFromAllPlaylists(mediaUri)
    }

    suspend fun deleteSongItemByUri(playlistCreatorId: Long, mediaUri: Uri) {
        // parseId reads the URI's last segment as a number, so an item URI ending in 44 becomes
        // "44", matching the form of Song.mediaId. It throws NumberFormatException when that
        // segment is not numeric.
        songDao.deleteSongByPlaylistAndUri(playlistCreatorId, ContentUris.parseId(mediaUri).toString())
    }


    suspend fun deleteSongsFromPlaylist(playlistCreatorId: Long, mediaUri: List<String>) {
        songDao.deleteSongsFromPlaylist(playlistCreatorId, mediaUri)
    }

    /**
     * Deletes the given songs from MediaStore one row at a time and refreshes the view model after
     * each delete. On Android 10+, rows the app may not delete raise RecoverableSecurityException,
     * and their URIs are gathered and passed to requestDeleteConfirmation in one batch. Only songs
     * still present in MediaStore are tried, because the loop walks the query result, not the
     * input list.
     */
    suspend fun deleteTracks(
        context: Context,
        songs: List<Song>,
        sharedViewModel: SharedViewModel
    ) {
        val mediaIDs = songs.map { it.mediaId }

        val failedUris = mutableListOf<Uri>() // Track URIs that fail due to permissions

        // mediaId values are joined straight into the SQL text, so ["3", "8"] gives _id IN (3,8).
        // The Song builders in this class fill mediaId from numeric row ids.
        val selection = "${MediaStore.Audio.Media._ID} IN (${mediaIDs.joinToString(",")})"


        val projection = arrayOf(
            MediaStore.Audio.Media._ID, // MediaStore ID
            MediaStore.Audio.Media.DATA // File Path
        )
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            null,
            null
        )?.
        use { cursor ->
            while (cursor.moveToNext()) {
                val mediaId =
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                val filePath =
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                val mediaUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaId
                )
                try {
                    // On Android 10+ the refresh runs after every delete call, whatever row count
                    // it returned. Below that, it runs only when a row was removed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Android 10+, scoped storage restricts direct file deletion:
                        context.contentResolver.delete(mediaUri, null,  null)
                        withContext(Dispatchers.Main) {
                            sharedViewModel.refreshAfterDeleteScoped()
                        }
                    } else {
                        // On Android 9 and below, delete through the content resolver
                        val rowsDeleted = context.contentResolver.delete(mediaUri, null, null)
                        if (rowsDeleted > 0) {
                            withContext(Dispatchers.Main) {
                                sharedViewModel.refreshAfterDelete()
                            }
                        } else {
                            Log.e("deleteTracks", "Failed to delete file. Rows affected: $rowsDeleted")
                        }
                    }
                } catch (e: SecurityException) {
                    // Handle scoped storage restricting permissions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is  RecoverableSecurityException) {
                        failedUris.add(mediaUri)
                    } else {
                        Log.e("deleteTracks", "SecurityException for file: $filePath", e)
                    }
                }
                catch (e: Exception) {
                    // Handle unexpected errors
                    Log.e("deleteTracks", "Error deleting file: $filePath", e)
                }
            }
        }
        // Handle URIs that require permission
        if (failedUris.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestDeleteConfirmation(context, failedUris)
        }
        LibraryFragment.checkNewFilesIncomingOrChange = true // this will help populate removed media items
        // Holds the number of ids asked for, not the number actually deleted.
        DELETE_REQUEST_SONGS_SIZE = mediaIDs.size.toString()
    }

    /**
     * Returns up to limit music tracks added within the last daysAgo days, newest first. The limit
     * is applied while reading rather than in SQL, so a limit of 0 or less returns an empty list.
     */
    fun getRecentlyAddedSongs(daysAgo: Int = 30, limit: Int = 100): List<Song> {
        val songList = mutableListOf<Song>()

        // Calculate the timestamp for daysAgo days ago (converted to seconds since MediaStore uses seconds)
        val cutoffMillis = System.currentTimeMillis() - (daysAgo * 24L * 60 * 60 * 1000)

        // MediaStore uses seconds for date_added, so convert milliseconds to seconds
        val cutoffSeconds = cutoffMillis / 1000

        // Selection criteria to check the date added
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.DATE_ADDED} >= ?"
        // Worked example: daysAgo 30 gives 30 × 86,400,000 = 2,592,000,000 ms, which is above
        // Int.MAX_VALUE, and the 24L factor keeps the product in Long. After dividing by 1000, the
        // cutoff is 2,592,000 seconds before now, in the same unit as DATE_ADDED.
        val selectionArgs = arrayOf(cutoffSeconds.toString())

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_ADDED
        )

        // Sort order: descending by date added to get the most recent songs first
        val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"

        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cursor = context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        cursor?.use { c ->
            var count = 0
            // moveToNext is evaluated first, so the loop stops at the end of the cursor or once
            // count reaches limit.
            while (c.moveToNext() && count < limit) {
                val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                val title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                val artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                val album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
                val albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                val artistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID))
                val duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                val path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                val dateAdded = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED))

                val uriItem = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

                // Because date is stored in milliseconds here, these Songs cannot be compared by
                // date with allSongList entries, which keep seconds.
                songList.add(
                    Song(
                        mediaId = id.toString(),
                        parentMediaId = -1,
                        title = title,
                        mediaUri = uriItem,
                        artist = artist,
                        album = album,
                        albumId = albumId,
                        artistId = artistId,
                        duration = duration,
                        songPath = path,
                        date = dateAdded * 1000 // Convert back to milliseconds
                    )
                )
                count++
            }
        }

        return songList
    }

    /**
     * The query orders by DATE_ADDED DESC and putIfAbsent keeps the first entry, so each artist
     * maps to the album of its most recently added music track.
     * Keyed by artist id; callers use first as cover URI and second as top album name.
     */
    internal fun getArtistsAlbumData(): MutableMap<Long, Pair<Uri, String>>{
        val artistsAlbum: MutableMap<Long, Pair<Uri, String>> = mutableMapOf()
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} = ?"
        // IS_MUSIC is bound as the string "1", so rows with any other value are left out, as in
        // getSongCountsForArtists.
        val selectionArg = arrayOf("1")
        val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM),
            selection,
            selectionArg,
            sortOrder
        )
        cursor?.use {
            while (it.moveToNext()) {
                val artistID = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID))
                val albumId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                val albumName = it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)) ?: "Unknown Album"
                val albumArtUri = albumId.asArtworkUri()
                artistsAlbum.putIfAbsent(artistID, Pair( albumArtUri,  albumName))
            }
        }
        return artistsAlbum
    }
    /**
     * Counts music rows per ARTIST_ID in one pass; for example, rows with artist ids 4, 4 and 9
     * give {4=2, 9=1}. Artists with no music row are absent, and getArtistsWithSongs then uses 0
     * for them.
     */
    internal fun getSongCountsForArtists(): MutableMap<Long, Int> {
        val songCounts = mutableMapOf<Long, Int>()
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.ARTIST_ID),
            "${MediaStore.Audio.Media.IS_MUSIC} = ?", // Only songs flagged as music
            arrayOf("1"),
            null
        )

        cursor?.use {
            val artistIdColumn =
                it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)
            while (it.moveToNext()) {
                val artistId = it.getLong(artistIdColumn)
                songCounts[artistId] = (songCounts[artistId] ?: 0) + 1
            }
        }

        return songCounts
    }
    /**
     * Groups music tracks by parent directory and emits one Folder per directory. The map is keyed
     * by the full path, so two folders with the same last name stay apart but show the same
     * _itemName. Rows with a null path are skipped. There is no flowOn, so the query runs on the
     * collector's dispatcher.
     */
    fun getListOfFolders(): Flow<List<Folder>> = flow {
        val folderMap = mutableMapOf<String, Folder>()
        val contentResolver = context.contentResolver
        val projection = arrayOf(
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID
        )
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val selectionArgs = null
        // ALBUM ASC decides which track a folder meets first, and so which album id becomes the
        // Folder's first argument. mutableMapOf keeps insertion order, so folders are emitted in
        // that same first-met order.
        val sortOrder = "${MediaStore.Audio.Media.ALBUM} ASC"
        val cursor = contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        cursor?.use { c ->
            val pathColumn = c.getColumnIndex(MediaStore.Audio.Media.DATA)
            // getColumnIndex returns -1 instead of throwing; both columns read here are in the
            // projection.
            val albumIdColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)

            if (c.moveToFirst()) {
                do {
                    val filePath = c.getString(pathColumn)
                    filePath?.let {
                        // Get the folder path by removing the file name from the full path
                        val folderPath = it.substringBeforeLast("/") // This gets the directory path
                        val albumId = c.getLong(albumIdColumn)

                        // Check if the folder path already exists in the map
                        val folder = folderMap[folderPath]
                        // Example: "/Music/Rock/a.mp3" and "/Music/Rock/b.mp3" give one entry at
                        // "/Music/Rock", named "Rock", with sizeOfSongs 2. Each extra track
                        // replaces the entry with a copy holding the higher count.
                        if (folder != null) {
                            // If the folder exists, increment its song count
                            folderMap[folderPath] = folder.copy(sizeOfSongs = folder.sizeOfSongs + 1)
                        } else {
                            // If the folder does not exist, create a new Folder object
                            folderMap[folderPath] = Folder(albumId, _itemName = folderPath.substringAfterLast("/"), _pathUri = folderPath, sizeOfSongs =  1)
                        }
                    }
                } while (c.moveToNext())
            }
        }

        // Return the folders as a list
        emit(folderMap.values.toList())
    }



    /**
     * The shared comparator for the song sorts above. A null date counts as Long.MIN_VALUE, so
     * undated songs come first when ascending and last when descending. Descending negates the
     * result instead of reversing the list, so the stable sortedWith keeps equal songs in their
     * incoming order either way. The when has no else branch, so it covers every SortBy value.
     */
    internal fun compareSongs(song1: Song, song2: Song, sortOrder: SortOrder, sortBy: SortBy): Int {
        val comparison = when(sortBy) {
            SortBy.TITLE -> song1.title.compareTo(song2.title, ignoreCase = true)
            SortBy.ARTIST -> song1.artist.compareTo(song2.artist, ignoreCase = true)
            SortBy.ALBUM -> song1.album.compareTo(song2.album, ignoreCase = true)
            SortBy.DATE -> (song1.date ?: Long.MIN_VALUE).compareTo(song2.date ?: Long.MIN_VALUE)
            SortBy.DURATION -> song1.duration.compareTo(song2.duration)
        }

        return if (sortOrder == SortOrder.ASCENDING) comparison else -comparison
    }

    /**
     * The Room library rows of these media store songs. A library row is keyed by its media id,
     * negated so that it never meets the ids Room gives playlist rows.
     */
    private fun List<Song>.toSongsList(): List<Song> = map { it.copy(songId = -it.mediaId.toLong()) }

    /**
     * Numbers the library rows that are left again, in their stored order.
     */
    private suspend fun observeFetchBackSorterSongs() {
        // Reads a single snapshot with first(). Rows with playlistId == null are the library rows,
        // and only those are passed on.
        songDao.updateSongOrders(songDao.getAllSongs().first().filter { it.playlistId == null })
    }

    /**
     * Runs the DAO call on Dispatchers.IO and suspends until it finishes.
     */
    suspend fun updateSongsSortOrder(songs: List<Song>) {
        withContext(Dispatchers.IO) {
            songDao.updateSongOrders(songs)
        }
    }
    // update Playlist sorting
    suspend fun updateSongsSortOrderForPlaylist(playlistCreatorId: Long, songs: List<Song>) {
        // Like updateSongsSortOrder, but also passes playlistCreatorId to the DAO.
        withContext(Dispatchers.IO) {
            songDao.updateSongOrders(playlistCreatorId, songs)
        }
    }

    /**
     * Reads the DATA column of the first row for uri. Returns null when the query gives no cursor
     * or no row, or when the column value is null.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Audio.Media.DATA)

        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                return it.getString(columnIndex)
            }
        }
        return null
    }

    /**
     * Makes a new MediaStore audio entry that holds a byte copy of the file behind mediaUri, sets
     * the given non-null fields on it, and returns the new row id. The original entry and file are
     * left as they are. Any exception inside the block, including a non-numeric last path segment,
     * ends in null.
     */
    suspend fun createAndUpdateFile(
        context: Context,
        mediaUri: Uri, // The URI to the existing file in MediaStore
        newTitle: String?,
        newArtist: String?,
        newAlbum: String?,
        newGenre: String?,
        newYear: String?,
        newDiscNumber: String?,
        newTrackNumber: String?
    ): Long? {
        return withContext(Dispatchers.IO) {
            try {
                // Step 1: Retrieve the file's absolute path from the content URI
                val filePath = getPathFromUri(context, mediaUri) ?: return@withContext null

                val file = File(filePath)

                // A missing or unreadable source stops here, before anything is inserted.
                if (!file.exists() || !file.canRead()) {
                    return@withContext null // File not found or cannot be read
                }

                // Step 2: Insert a new entry into MediaStore to create the file reference
                val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

                // DISPLAY_NAME reuses the source file's name, and MIME_TYPE is fixed to audio/mpeg
                // whatever the source format is. Null arguments leave their field out.
                val contentValues = ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
                    newTitle?.let { put(MediaStore.Audio.Media.TITLE, it) }
                    newArtist?.let { put(MediaStore.Audio.Media.ARTIST, it) }
                    newAlbum?.let { put(MediaStore.Audio.Media.ALBUM, it) }
                    newGenre?.let { put(MediaStore.Audio.Media.GENRE, it) }
                    newYear?.let { put(MediaStore.Audio.Media.YEAR, it) }
                    newDiscNumber?.let { put(MediaStore.Audio.Media.DISC_NUMBER, it) }
                    newTrackNumber?.let { put(MediaStore.Audio.Media.TRACK, it) }
                    put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg") // Set MIME type
                    put(MediaStore.Audio.Media.IS_MUSIC, true)
                }

                val uri = context.contentResolver.insert(collection, contentValues)
                    ?: return@withContext null // Return null if insertion fails

                // Step 3: Write the actual file data to the new MediaStore entry
                val outputStream: OutputStream? = context.contentResolver.openOutputStream(uri)
                // When openOutputStream returns null, no bytes are copied, but the id is still
                // returned.
                outputStream?.use { output ->
                    file.inputStream().use { input ->
                        input.copyTo(output)
                    }
                }

                // Return the inserted file ID
                uri.lastPathSegment?.toLong()
            } catch (e: Exception) {
                null
            }
        }
    }

    // Function to get Genre metadata from an audio file
    fun getGenreFromMetadata(filePath: String): String? {
        // Each metadata getter opens its own MediaMetadataRetriever and releases it in finally, so
        // reading several fields opens the file several times. Any failure, including an
        // unreadable path, returns null.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    // Function to get Title metadata from an audio file
    fun getTitleFromMetadata(filePath: String): String? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
    // Function to get Artist metadata from an audio file
    fun getArtistFromMetadata(filePath: String): String? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
    // Function to get Track number metadata from an audio file
    fun getTrackNumberFromMetadata(filePath: String): Int? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            // toIntOrNull returns null for anything other than a plain integer, so a value such as
            // "3/12" yields null, not 3.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)?.toIntOrNull()
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
    // Function to get Disc number metadata from an audio file
    fun getDiscNumberFromMetadata(filePath: String): Int? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            // Parsed the same way as the track number, so text that is not a plain integer becomes
            // null.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)?.toIntOrNull()
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
    // Function to get Year metadata from an audio file
    fun getYearFromMetadata(filePath: String): Int? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            // A year with any character besides digits and an optional sign gives null.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)?.toIntOrNull()
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
    /**
     * The same request code, MODIFY_REQUEST_CODE, is used on both paths. Before Android 11 this
     * asks for the legacy write permission instead of per-file access.
     */
    fun requestModifyPermission(activity: Activity, modifyUris: List<Uri>) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val editIntent = MediaStore.createWriteRequest(activity.contentResolver, modifyUris)
                // The user's choice comes back to the Activity's onActivityResult under
                // MODIFY_REQUEST_CODE; nothing here waits for it.
                activity.startIntentSenderForResult(editIntent.intentSender, MODIFY_REQUEST_CODE, null, 0, 0, 0)
            } else {
                // This result comes back through onRequestPermissionsResult instead.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MODIFY_REQUEST_CODE)
            }
        } catch (e: Exception) {
            Log.e("testFileEdit", "Error requesting modify permission", e)
        }
    }

    /**
     * Looks up the MediaStore id by an exact DATA path match and returns the item URI, which has
     * the same form as ContentUris.withAppendedId gives. Returns null when no row matches or no
     * cursor comes back; when several rows match, the first is used.
     */
    fun getAudioUri(context: Context, filePath: String): Uri? {
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        val selection = "${MediaStore.Audio.Media.DATA} = ?"
        val selectionArgs = arrayOf(filePath)

        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        return cursor?.use {
            if (it.moveToFirst()) {
                val idIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val id = it.getLong(idIndex)
                Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString())
            } else null
        }
    }

    /**
     * Writes tags into the file with jaudiotagger, asks the media scanner to re-read the file,
     * then updates the matching Room row from the arguments. Returns true only after the Room
     * update. A missing or read-only file, no MediaStore row for the path, no Room row for the id,
     * or any exception gives false.
     */
    suspend fun updateAudioMetadata(
        context: Context,
        filePath: String,
        title: String?,
        artist: String?,
        genre: String?,
        year: Int?,
        trackNo: Int?,
        discNo: Int?
    ): Boolean {
        try {
            val file = File(filePath)
            if (!file.exists() || !file.canWrite()) {
                return false
            }

            val audioFile = AudioFileIO.read(file)
            // Returns the file's tag, creating a default one when the file has none, so setField
            // always has a tag to write to.
            val tag = audioFile.tagOrCreateAndSetDefault

            // Set metadata fields
            title?.let { tag.setField(FieldKey.TITLE, it) }
            artist?.let { tag.setField(FieldKey.ARTIST, it) }
            genre?.let { tag.setField(FieldKey.GENRE, it) }
            // Numbers are written as decimal text, so track 7 becomes "7".
            year?.let { tag.setField(FieldKey.YEAR, it.toString()) }
            trackNo?.let { tag.setField(FieldKey.TRACK, it.toString()) }
            discNo?.let { tag.setField(FieldKey.DISC_NO, it.toString()) } // Set disc number

            // Writes the changed tag back to the file. Only non-null arguments were set, so other
            // fields keep their stored values.
            audioFile.commit()

            // Force MediaScanner to update the MediaStore
            MediaScannerConnection.scanFile(context, arrayOf(filePath), arrayOf("audio/*")) { _, _ ->
                // Scan complete callback
            }

            // Get the MediaStore URI for the file
            val uri = getAudioUri(context, filePath) ?: return false

            // Get the song ID from the URI
            val songId = ContentUris.parseId(uri)

            // Fetch existing song from Room
            val song = songDao.getSongByMediaId(songId.toString()).firstOrNull() ?: return false

            // Only update the fields that have changed
            val updatedSong = song.copy(
                title = title ?: song.title,
                artist = artist ?: song.artist,
                genre = genre ?: song.genre,
                year = year ?: song.year,
                trackNumber = trackNo ?: song.trackNumber,
                discNumber = discNo ?: song.discNumber
            )

            // Update the song in the database
            songDao.updateSong(updatedSong)

            // scanFile runs in the background and its callback is empty, so the MediaStore row may
            // still hold the old values at this point. The Room row instead takes title, artist,
            // genre, year, track and disc straight from the arguments, keeping the stored value
            // for each null.
            return true
        } catch (e: Exception) {
            // The exception is logged, and the method then falls through to return false.
            Log.e("MetadataUpdate", "Error updating metadata: ${e.message}", e)
        }
        return false
    }
}
