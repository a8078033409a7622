/*
 * Covers adding songs to playlists through the add-to sheet and reading them back through the
 * playlist and song DAOs of a second Room instance. sheet waits for the sheet's view.
 * createAndPick types a name, creates the playlist and picks the first entry. pickFirst waits for
 * the sheet to close. The last test calls the data source's playlist and order updates directly
 * and checks which rows each one touches.
 */
package com.cymero.music

import android.widget.EditText
import android.widget.ListView
import androidx.lifecycle.LiveData
import com.cymero.music.data.local.db.PlaylistEntity
import com.cymero.music.data.local.db.Song
import com.cymero.music.ui.fragments.bottom_sheet.BottomSheetAddTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PlaylistTest : AppTest() {

    private fun sheet(): BottomSheetAddTo {
        // The sheet is shown through the songs fragment's child fragment manager, and its view
        // must exist before anything in it is read.
        waitUntil { songsFragment.childFragmentManager.fragments.any { it is BottomSheetAddTo && it.view != null } }
        return songsFragment.childFragmentManager.fragments.filterIsInstance<BottomSheetAddTo>().first()
    }

    private fun <T> LiveData<T>.read(): T? {
        var value: T? = null
        // Observes with no lifecycle owner, so values arrive at once; the wait ends at the first
        // non-null value.
        observeForever { value = it }
        waitUntil { value != null }
        return value
    }

    private fun createAndPick(sheet: BottomSheetAddTo, name: String) {
        val view = sheet.requireView()
        view.findViewById<EditText>(R.id.playlistName).setText(name)
        view.findViewById<android.view.View>(R.id.createPlaylist).performClick()
        pickFirst(sheet)
    }

    private fun pickFirst(sheet: BottomSheetAddTo) {
        val list = sheet.requireView().findViewById<ListView>(R.id.playlistList)
        // The list fills after the sheet loads its playlists, so row 0 is clicked only once it
        // exists.
        waitUntil { list.adapter.count > 0 }
        list.performItemClick(null, 0, 0)
        // Picking a playlist dismisses the sheet; the wait ends once it is being removed or
        // already detached.
        waitUntil { sheet.isRemoving || !sheet.isAdded }
    }

    @Test
    fun songMenuSheetCreatesAPlaylistAndAddsTheSong() {
        val songs = startAndListSongs()
        songsFragment.onOptionSelected(songs, 1, songs[1], R.id.action_add)
        val sheet = sheet()
        // With the name field still empty, create is refused with a toast.
        sheet.requireView().findViewById<android.view.View>(R.id.createPlaylist).performClick()
        assertEquals("Playlist name is empty", ShadowToast.getTextOfLatestToast())
        createAndPick(sheet, "Road")
        assertEquals("Added to Road", ShadowToast.getTextOfLatestToast())

        // After the recreate, the playlist and its song are read from the database rather than
        // from the old screen.
        controller.recreate()
        val dao = database().playlistDao()
        val playlist = runBlocking { dao.getPlaylistByName("Road") }.single()
        val id = playlist.playlistId
        // The suspend, LiveData, relation and song-side reads all list Bravo alone.
        assertEquals(listOf("Bravo"), runBlocking { dao.getSongsFromPlaylistSync(id) }.map { it.title })
        assertEquals(listOf("Bravo"), dao.getSongsFromPlaylist(id).read()!!.map { it.title })
        assertEquals(listOf("Bravo"), runBlocking { dao.playlistsWithSongs() }.single().songs.map { it.title })
        assertEquals(listOf("Bravo"), database().songDao().getSongsByPlaylist(id).read()!!.map { it.title })

        // A song taken out of the playlist stays out when another song is added.
        val bravoRow = runBlocking { dao.getSongsFromPlaylistSync(id) }.single()
        // The playlist row is removed by its own songId, not by Bravo's media id.
        runBlocking { dao.deleteSongFromPlaylist(id, bravoRow.songId.toString()) }
        shownTitles(4)
        songsFragment.onOptionSelected(songs, 0, songs[0], R.id.action_add)
        // Road is the only playlist, so entry 0 picks it.
        pickFirst(sheet())
        assertEquals(listOf("Alpha"), runBlocking { dao.getSongsFromPlaylistSync(id) }.map { it.title })
    }

    @Test
    fun selectionSheetAddsEverySelectedSong() {
        start()
        shownTitles(4)
        val rows = songsFragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.musicRV)
        // A long press starts selection on Alpha and a tap then adds Delta, so the sheet receives
        // both.
        rows.getChildAt(0).performLongClick()
        rows.getChildAt(3).performClick()
        library.selectionToolbar.menu.performIdentifierAction(R.id.action_add_playlist, 0)
        createAndPick(sheet(), "Mix")
        val dao = database().playlistDao()
        val id = runBlocking { dao.getPlaylistByName("Mix") }.single().playlistId
        assertEquals(listOf("Alpha", "Delta"), runBlocking { dao.getSongsFromPlaylistSync(id) }.map { it.title })
    }

    @Test
    fun songOrderAndPlaylistDeletionsChangeJustTheRowsNamed() = runBlocking {
        start()
        shownTitles(4)
        val datasource = songsFragment.songDataSource
        val songDao = database().songDao()
        waitUntil { runBlocking { songDao.countSongs() } == 4 }
        val library = songDao.getAllSongs().first()
        // The library order is written reversed, and the DAO then returns that order.
        datasource.updateSongsSortOrder(library.reversed())
        assertEquals(library.reversed().map { it.mediaId }, songDao.getAllSongs().first().map { it.mediaId })

        val playlistDao = database().playlistDao()
        val id = playlistDao.createPlaylist(PlaylistEntity(playlistName = "Trip"))
        // The copies get songId 0 and the new playlist id; the later count of four rows with no
        // playlistId shows that the library rows stay apart.
        playlistDao.insertSongsToPlaylist(library.map { it.copy(songId = 0, playlistId = id) })
        playlistDao.linkPlaylistSongs(id, library.map { it.mediaId })
        // library still holds the order read before the reversal, and the playlist follows it by
        // songOrder.
        datasource.updateSongsSortOrderForPlaylist(id, library)
        fun playlistIds(): List<String> = playlistDao.getSongsByPlaylistId(id).sortedBy(Song::songOrder).map { it.mediaId }
        assertEquals(library.map { it.mediaId }, playlistIds())

        datasource.deleteSongsFromPlaylist(id, listOf(library[0].mediaId))
        // One song is removed by media id and one by uri, leaving only the last two.
        datasource.deleteSongItemByUri(id, library[1].mediaUri)
        assertEquals(library.drop(2).map { it.mediaId }, playlistIds())
        assertEquals(4, songDao.getAllSongs().first().count { it.playlistId == null })

        // Removing a song from all playlists also leaves no row under that media id anywhere, and
        // the playlist keeps only library[3].
        datasource.deleteSongFromAllPlaylists(listOf(library[2].mediaId))
        assertEquals(listOf(library[3].mediaId), playlistIds())
        assertEquals(emptyList<Song>(), songDao.getSongByMediaId(library[2].mediaId))
    }
}
