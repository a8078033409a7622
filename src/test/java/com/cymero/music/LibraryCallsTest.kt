/*
 * Calls data source, repository, paging, observer and extension functions directly on a started
 * app instead of through taps, so each query's filter, sort and count is checked against the known
 * library. Most calls go through the songs fragment's songDataSource. repository() builds a
 * SongsRepository over that data source, the fragment's prefs and a second Room instance's DAO.
 * Several tests change saved prefs, the MediaStore or the player's shared delete lists, then read
 * the result back through the same data source.
 */
package com.cymero.music

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.paging.LoadState
import androidx.paging.PagingSource
import com.cymero.music.data.local.DELETE_REQUEST_CODE
import com.cymero.music.data.local.SearchSongsFlow
import com.cymero.music.data.local.SongsLoadStateAdapter
import com.cymero.music.data.local.SongsContentObserver
import com.cymero.music.data.local.SongsPagingSource
import com.cymero.music.data.local.collectSongsByAlbumId
import com.cymero.music.data.local.collectSongsByArtistId
import com.cymero.music.data.local.collectSongsByFolderId
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.fillArtistsWithSongs
import com.cymero.music.data.local.models.Artist
import com.cymero.music.data.repository.SongsRepository
import com.cymero.music.extensions.checkAndRequestManageExternalStoragePermission
import com.cymero.music.extensions.getExtraType
import com.cymero.music.extensions.getParcelable
import com.cymero.music.extensions.getParcelableArrayList
import com.cymero.music.extensions.putExtra
import com.cymero.music.extensions.safeIndex
import com.cymero.music.extensions.showConfirmDeleteDialog
import com.cymero.music.ui.exo_player.PlayerService
import com.cymero.music.ui.fragments.library.LibraryFragment
import com.cymero.music.utils.ExtraType
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LibraryCallsTest : AppTest() {

    /**
     * A getter, so each use reaches the fragment that is live at that moment.
     */
    private val datasource get() = songsFragment.songDataSource
    private fun repository() = SongsRepository(context, datasource, prefs, database().songDao())
    private fun List<Song>.titles() = map { it.title }

    @Test
    fun searchesAndListsOfAlbumsArtistsFoldersAndGenres() = runBlocking {
        start()
        shownTitles(4)
        // Search matches the artist regardless of case: "AMY" finds Bravo and Delta.
        assertEquals(listOf("Bravo", "Delta"), datasource.searchSongs("AMY").first().titles())
        // "rock" matches the songs of the Rock genre, Alpha and Charlie.
        assertEquals(listOf("Alpha", "Charlie"), SearchSongsFlow(datasource.songsFlow, "rock", datasource, SortOrder.ASCENDING, SortBy.TITLE).first().titles())
        assertEquals(listOf("Alpha", "Charlie"), repository().getSongsForGenre("Rock").first().titles())

        // Albums include the ringtone: Tones appears with one song, though the songs list leaves
        // that track out.
        assertEquals(listOf("First" to 2, "Second" to 1, "Third" to 1, "Tones" to 1), datasource.getAlbumsWithSongs().first().map { it.name to it.songCount })
        // The album order follows the saved preference, read again on the next call without a
        // restart.
        prefs.sortByAlbum = SortBy.DATE
        assertEquals(listOf("Tones", "Third", "First", "Second"), datasource.getAlbumsWithSongs().first().map { it.name })
        val artists = datasource.getArtistsWithSongs().first()
        // The ringtone's artist Phone is listed with zero songs, so artist counts do not include
        // the track that album counts do.
        assertEquals(listOf("Amy" to 2, "Mid" to 1, "Phone" to 0, "Zed" to 1), artists.map { it.artistName to it.songCount })
        assertEquals("First", artists[3].topAlbum)
        assertTrue(File(artists[2].albumCover.path!!).exists())
        val filled = mutableListOf<Artist>()
        // this is the runBlocking scope the fill runs in; artists are added to the passed list in
        // the same order getArtistsWithSongs gives.
        datasource.fillArtistsWithSongs(filled, this)
        assertEquals(listOf("Amy", "Mid", "Phone", "Zed"), filled.map { it.artistName })

        // Compared as a set because the test does not fix folder order; Music counts only its own
        // three files, since Delta sits in Sub, and Ringtones is absent.
        assertEquals(setOf("Music" to 3, "Sub" to 1), datasource.getListOfFolders().first().map { it._itemName to it.sizeOfSongs }.toSet())
        val music = File(volume, "Music").absolutePath
        // The folder is matched by its absolute path, and songs in the Sub folder below it are not
        // included.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), datasource.getSongsByFolderId(folderPathUri = music).first().titles())
        // Runs inside a flow builder, and first() takes the first list emitted there.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), flow { collectSongsByFolderId(music, datasource, SortOrder.ASCENDING, SortBy.TITLE) }.first().titles())

        val alpha = datasource.allSongList.first()
        val (albumHeader, albumSongs) = datasource.getSongsByAlbumId(albumId = alpha.albumId).first()
        assertEquals("First" to listOf("Alpha", "Charlie"), albumHeader.albumName to albumSongs.titles())
        val (header, songs) = flow { collectSongsByAlbumId(alpha.albumId, datasource, SortOrder.DESCENDING, SortBy.TITLE) }.first()
        assertEquals("First" to listOf("Charlie", "Alpha"), header.albumName to songs.titles())
        // date is in seconds, while writeMp3 set the file times in milliseconds, hence the
        // division by 1000.
        assertEquals(listOf("charlie", "alpha").map { File(volume, "Music/$it.mp3").lastModified() / 1000 }, songs.map { it.date })

        val bravo = datasource.allSongList[1]
        assertEquals("Amy" to listOf("Bravo", "Delta"), datasource.getSongsByArtistId(artistId = bravo.artistId).first().let { it.first.albumName to it.second.titles() })
        // Ascending duration puts Delta's 12 seconds before Bravo's 30.
        val (artistHeader, artistSongs) = flow { collectSongsByArtistId(bravo.artistId, SortOrder.ASCENDING, SortBy.DURATION, datasource) }.first()
        assertEquals("Amy" to listOf("Delta", "Bravo"), artistHeader.artistName to artistSongs.titles())
        // The artist's art uri is built from the album id of the first song in the sorted list.
        assertEquals(android.net.Uri.parse("content://media/external/audio/albumart/${artistSongs[0].albumId}"), artistHeader.artUri)

        // Charlie is 1 day old, Bravo 2 and Alpha 3, so the newest two within 30 are Charlie and
        // Bravo; Delta, at 40 days, falls outside, and the ringtone is not returned.
        assertEquals(listOf("Charlie", "Bravo"), datasource.getRecentlyAddedSongs(30, 2).titles())
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), datasource.getRecentlyAddedSongs(30).titles())
    }

    @Test
    fun mediaStoreChangesReachTheListAndTheRoomRows() {
        start()
        shownTitles(4)
        val songDao = database().songDao()
        // The Room rows fill after the list shows, so the test waits for all four before it
        // changes anything.
        waitUntil { runBlocking { songDao.countSongs() } == 4 }
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "echo.mp3")
            put(MediaStore.Audio.Media.TITLE, "Echo")
            put(MediaStore.Audio.Media.ARTIST, "Eve")
            put(MediaStore.Audio.Media.ALBUM, "Fifth")
        }
        // A row inserted straight into the MediaStore must reach the list without a refresh call.
        context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo"), shownTitles(5))

        val alpha = datasource.allSongList.first()
        context.contentResolver.delete(alpha.mediaUri, null, null)
        assertEquals(listOf("Bravo", "Charlie", "Delta", "Echo"), shownTitles(4))
        // Alpha's Room row goes too, and no row is left under its media id.
        waitUntil { runBlocking { songDao.countSongs() } == 3 }
        assertEquals(emptyList<Song>(), runBlocking { songDao.getSongByMediaId(alpha.mediaId) })

        // A refresh reuses the registered observer, and changes notified under one uri each reach the list.
        val songObservers = { shadowOf(context.contentResolver).getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).count { it is SongsContentObserver } }
        // These deletes name the collection uri with a title selection instead of a song's own
        // uri.
        datasource.refreshSongs()
        context.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", arrayOf("Bravo"))
        assertEquals(listOf("Charlie", "Delta", "Echo"), shownTitles(3))
        context.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", arrayOf("Charlie"))
        assertEquals(listOf("Delta", "Echo"), shownTitles(2))
        assertEquals(1, songObservers())
    }

    @Test
    fun pagesOfTwentyLeaveOutExcludedFolders() = runBlocking {
        // Titles are padded to two digits so that title order equals number order, "Song 09"
        // before "Song 10"; Song 00 would sort first but lies in the excluded Sub folder.
        start((1..23).map { Track("Music/t$it.mp3", "Song %02d".format(it), "A", "B", "C", 1) } +
            Track("Music/Sub/x.mp3", "Song 00", "A", "B", "C", 1))
        val source = SongsPagingSource(context, SortOrder.ASCENDING, SortBy.TITLE, listOf("Sub"))
        // A load size of 60 is requested, yet the page holds 20, so the page size comes from the
        // source.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 60, false)) as PagingSource.LoadResult.Page
        assertEquals((1..20).map { "Song %02d".format(it) }, first.data.titles())
        // Appending from nextKey returns the three left over, 21 to 23.
        val second = source.load(PagingSource.LoadParams.Append(first.nextKey!!, 60, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("Song 21", "Song 22", "Song 23"), second.data.titles())

        var retried = 0
        val adapter = SongsLoadStateAdapter { retried++ }
        // While loading, the footer shows the progress bar and hides retry; an error shows its
        // message, and retry calls the lambda once.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), LoadState.Loading)
        holder.bind(LoadState.Loading)
        val view = holder.itemView
        assertTrue(view.findViewById<android.view.View>(R.id.progressBar).isVisible && !view.findViewById<android.view.View>(R.id.retryButton).isVisible)
        holder.bind(LoadState.Error(IllegalStateException("No media")))
        assertEquals("No media", view.findViewById<android.widget.TextView>(R.id.errorMessage).text.toString())
        view.findViewById<android.view.View>(R.id.retryButton).performClick()
        assertEquals(1, retried)
    }

    @Test
    fun sortOrderAndExcludedFoldersAreSaved() {
        start()
        shownTitles(4)
        val repository = repository()
        // Descending duration gives Charlie 125 s, Alpha 61, Bravo 30, Delta 12, and the data
        // source's list follows without a wait.
        repository.updateSortOrder(SortOrder.DESCENDING, SortBy.DURATION)
        assertEquals(listOf("Charlie", "Alpha", "Bravo", "Delta"), datasource.allSongList.titles())
        repository.excludeFolder("Sub")
        repository.excludeFolder("Old")
        // Including Old takes back only that folder, so the saved list keeps just Sub.
        repository.includeFolder("Old")
        assertEquals(listOf("Sub"), prefs.excludedFolders)
    }

    @Test
    fun extrasAndSmallExtensions() {
        start()
        val types = listOf(ExtraType.Recently, ExtraType.Favorite, ExtraType.Download, ExtraType.Album("First", "Zed", 2),
            ExtraType.PlayList(7, "Road", 3), ExtraType.Artist("Amy", "Second", 2))
        // Each ExtraType survives a round trip through an Intent; a plain string under the same
        // key gives null.
        types.forEach { assertEquals(it, Intent().putExtra("type", it).getExtraType("type")) }
        assertEquals(null, Intent().putExtra("type", "other").getExtraType("type"))

        val song = datasource.allSongList.first()
        val intent = Intent().putExtra("song", song).putParcelableArrayListExtra("songs", arrayListOf(song))
        assertEquals(song, intent.getParcelable<Song>("song"))
        assertEquals(listOf(song), intent.getParcelableArrayList<Song>("songs"))
        // In-range indexes come back unchanged; out-of-range ones, -1 and 3 on a three-item list,
        // give 0.
        assertEquals(listOf(0, 2, 0), listOf(-1, 2, 3).map { listOf(1, 2, 3).safeIndex(it) })

        val answers = mutableListOf<String>()
        // The positive button runs onConfirm and the negative one onCancel; each wait lets the
        // click's callback run before the next dialog opens.
        activity.showConfirmDeleteDialog("Delete", "Sure?", onConfirm = { answers += "yes" }, onCancel = { answers += "no" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { answers.size == 1 }
        activity.showConfirmDeleteDialog("Delete", "Sure?", onConfirm = { answers += "yes" }, onCancel = { answers += "no" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { answers.size == 2 }
        assertEquals(listOf("yes", "no"), answers)

        val appOps = context.getSystemService(AppOpsManager::class.java)
        // Registers the app's package for its uid, so the app-op modes set below apply to a
        // matching uid and package.
        shadowOf(context.packageManager).setPackagesForUid(context.applicationInfo.uid, context.packageName)
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ERRORED)
        var granted = 0
        // With the mode errored the callback is not run and the all-files access settings screen
        // opens; once allowed, the callback runs, so granted ends at 1.
        activity.checkAndRequestManageExternalStoragePermission { granted++ }
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        activity.checkAndRequestManageExternalStoragePermission { granted++ }
        assertEquals(1, granted)
    }

    @Test
    fun deleteRequestResultUpdatesTheList() {
        val songs = startAndListSongs()
        prefs.playingQueue = songs.toList()
        // Shared fields on PlayerService that the delete result reads; Bravo is the song marked
        // for deletion.
        PlayerService.listOfSongsToDelete = mutableListOf(songs[1])
        PlayerService.originalSongsListDeleteFragment = songs
        // A faked RESULT_OK for the delete request takes Bravo out of the saved queue and out of
        // songs itself, since that same list was handed over, and raises the library's change
        // flag.
        shadowOf(activity).callOnActivityResult(DELETE_REQUEST_CODE, Activity.RESULT_OK, null)
        waitUntil { prefs.playingQueue.size == 3 }
        assertEquals(listOf("Alpha", "Charlie", "Delta"), prefs.playingQueue.titles())
        assertEquals(listOf("Alpha", "Charlie", "Delta"), songs.titles())
        assertTrue(LibraryFragment.checkNewFilesIncomingOrChange)
        // The activity-scoped SharedViewModel is fetched again; its delete flag is back to null
        // once handled.
        assertEquals(null, activity.run { androidx.lifecycle.ViewModelProvider(this)[com.cymero.music.viewmodel.SharedViewModel::class.java] }.updatedDeleteData.value)
    }
}
