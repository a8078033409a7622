/*
 * Drives the songs tab through taps, menus and selection, then checks the list, the saved queue
 * and position, the shadow media player and each row's highlight. Playback time is advanced by
 * idling the main looper, so a track's end and the move to the next one happen inside the test.
 * Most tests start on LIBRARY, whose four music tracks last 61, 30, 125 and 12 seconds, and wait
 * for four rows before acting.
 */
package com.cymero.music

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SongsTabTest : AppTest() {

    private val rows: RecyclerView get() = songsFragment.requireView().findViewById(R.id.musicRV)

    @Test
    fun listsEveryMusicTrackWithArtistAndDuration() {
        start()
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), shownTitles(4))
        val texts = screenTexts()
        // Durations show as minutes and two-digit seconds: 61 s is 1:01 and 30 s is 0:30.
        assertTrue(texts.containsAll(listOf("Zed", "1:01", "Amy", "0:30", "2:05", "0:12")))
        assertTrue("Ring" !in texts)
    }

    @Test
    fun listFollowsTheSavedSortOrder() {
        com.cymero.music.preferences.SharedPrefs(context).apply {
            // Descending artist order puts Zed's Alpha, then Mid's Charlie, ahead of Amy's two
            // songs.
            sortBy = SortBy.ARTIST
            sortOrder = SortOrder.DESCENDING
        }
        start()
        assertEquals(listOf("Alpha", "Charlie"), shownTitles(4).take(2))
    }

    @Test
    fun noTracksShowsTheEmptyView() {
        start(emptyList())
        waitUntil { songsFragment.view?.findViewById<android.view.View>(R.id.emptyView)?.isVisible == true }
        val empty = songsFragment.requireView().findViewById<android.widget.ImageView>(R.id.emptyImage)
        assertTrue(empty.isShown && empty.drawable != null)
        // With no songs, both buttons leave the current media id null, as @Before set it.
        songsFragment.requireView().findViewById<android.view.View>(R.id.btnPlayAll).performClick()
        songsFragment.requireView().findViewById<android.view.View>(R.id.btnShuffle).performClick()
        assertEquals(null, com.cymero.music.ui.fragments.player.PlayScreenFragment.currentMediaId)
    }

    @Test
    fun tappingARowPlaysItAndHighlightsIt() {
        start()
        shownTitles(4)
        // Row 1 is Bravo; playing it saves the whole list as the queue with position 1.
        rows.getChildAt(1).performClick()
        waitUntil { rows.getChildAt(1).findViewById<android.view.View>(R.id.coverColor).isVisible }
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), prefs.playingQueue.map { it.title })
        assertEquals(1, prefs.position)
        val player = shadowOf(songsFragment.playerService.player)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(DataSource.toDataSource(context, prefs.playingQueue[1].mediaUri), player.dataSource)
        assertTrue(rows.getChildAt(1).findViewById<android.view.View>(R.id.musicAnim).isVisible)
        assertTrue(!rows.getChildAt(0).findViewById<android.view.View>(R.id.coverColor).isVisible)

        // The song that ends leads to the next one of the queue, and the highlight follows.
        playFor(31)
        // Bravo lasts 30 seconds, so 31 seconds of looper time pass its end and the position moves
        // to 2, Charlie.
        assertEquals(2, prefs.position)
        assertEquals(DataSource.toDataSource(context, prefs.playingQueue[2].mediaUri), player.dataSource)
        assertEquals(listOf(false, false, true, false), highlighted())

        // A next song whose file is gone stops the player and clears the highlight.
        context.contentResolver.delete(prefs.playingQueue[3].mediaUri, null, null)
        shownTitles(3)
        // Removing Delta from the MediaStore shrinks the list to three, but the saved queue still
        // holds four.
        assertEquals(4, prefs.playingQueue.size)
        // Charlie's 125 seconds end within these 126, and Delta, next in the queue, has no file.
        playFor(126)
        assertEquals(null, com.cymero.music.ui.fragments.player.PlayScreenFragment.currentMediaId)
        assertEquals(listOf(false, false, false), highlighted())

        // So does the end of the queue.
        rows.getChildAt(2).performClick()
        // Row 2 is now Charlie, the last of the three shown, so 126 seconds run it past its end.
        playFor(126)
        assertEquals(ShadowMediaPlayer.State.IDLE, player.state)
        assertEquals(listOf(false, false, false), highlighted())
    }

    /**
     * Runs every main-looper task due within the given span of fake time, which is how the player
     * reaches a track's end.
     */
    private fun playFor(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

    /**
     * Reads only the rows laid out now, so indexes match the rows on screen, not the queue.
     */
    private fun highlighted() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<android.view.View>(R.id.coverColor).isVisible }

    @Test
    fun playAllStartsAtTheFirstSongAndShuffleKeepsTheSongs() {
        start()
        shownTitles(4)
        songsFragment.requireView().findViewById<android.view.View>(R.id.btnPlayAll).performClick()
        // Play all starts at the first song, Alpha, and marks queue[0] as current.
        assertEquals("Alpha", prefs.playingQueue[prefs.position].title)
        assertEquals(prefs.playingQueue[0].mediaId, com.cymero.music.ui.fragments.player.PlayScreenFragment.currentMediaId)
        songsFragment.requireView().findViewById<android.view.View>(R.id.btnShuffle).performClick()
        // Shuffle may reorder the queue, so only the set of titles is compared; the current song
        // stays the first entry.
        assertEquals(setOf("Alpha", "Bravo", "Charlie", "Delta"), prefs.playingQueue.map { it.title }.toSet())
        assertEquals(prefs.playingQueue[0].mediaId, com.cymero.music.ui.fragments.player.PlayScreenFragment.currentMediaId)
    }

    @Test
    fun songMenuQueuesSharesAndSetsTheRingtone() {
        val songs = startAndListSongs()
        rows.getChildAt(0).performClick()
        // Play next puts Charlie straight after the playing Alpha: Alpha, Charlie, Bravo, Delta.
        songsFragment.onOptionSelected(songs, 2, songs[2], R.id.action_play_next)
        assertEquals(listOf("Alpha", "Charlie", "Bravo", "Delta"), prefs.playingQueue.map { it.title })
        songsFragment.onOptionSelected(songs, 2, songs[2], R.id.action_add_to_queue)
        assertEquals("Song is already added to queue", ShadowToast.getTextOfLatestToast())
        // Trims the queue to Alpha so the next add shows a plain append.
        prefs.playingQueue = songs.take(1)
        songsFragment.onOptionSelected(songs, 3, songs[3], R.id.action_add_to_queue)
        assertEquals(listOf("Alpha", "Delta"), prefs.playingQueue.map { it.title })

        songsFragment.onOptionSelected(songs, 1, songs[1], R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("audio/*", share.type)
        assertEquals(songs[1].mediaUri, share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))

        songsFragment.onOptionSelected(songs, 1, songs[1], R.id.action_set_as)
        assertEquals(songs[1].mediaUri, android.media.RingtoneManager.getActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE))

        // Taking away write-settings access makes the next set-as ask for that permission instead
        // of setting the ringtone.
        context.getSystemService(android.app.AppOpsManager::class.java).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
            context.applicationInfo.uid, context.packageName, android.app.AppOpsManager.MODE_ERRORED)
        songsFragment.onOptionSelected(songs, 2, songs[2], R.id.action_set_as)
        assertEquals(android.Manifest.permission.WRITE_SETTINGS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The request code recorded on the activity is masked to its low 16 bits before it is
        // passed to the fragment.
        @Suppress("DEPRECATION")
        songsFragment.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode and 0xffff,
            arrayOf(android.Manifest.permission.WRITE_SETTINGS), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        // Denial opens the write-settings screen, and the ringtone stays Bravo's uri.
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(songs[1].mediaUri, android.media.RingtoneManager.getActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE))
    }

    @Test
    fun deleteAfterConfirmationRemovesTheTrackEverywhere() {
        val songs = startAndListSongs()
        val bravo = songs[1]
        prefs.playingQueue = songs
        songsFragment.onOptionSelected(songs, 1, songs[1], R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button cancels the delete, so the queue keeps four songs.
        assertEquals(4, prefs.playingQueue.size)

        songsFragment.onOptionSelected(songs, 1, songs[1], R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Alpha", "Charlie", "Delta"), shownTitles(3))
        waitUntil { prefs.playingQueue.size == 3 }
        assertEquals(listOf("Alpha", "Charlie", "Delta"), prefs.playingQueue.map { it.title })
        // Confirming deletes the file itself, and the path then resolves to no media uri.
        assertTrue(!java.io.File(bravo.songPath!!).exists())
        assertEquals(null, songsFragment.songDataSource.getAudioUri(context, bravo.songPath!!))
    }

    @Test
    fun aMovedRowOpensTheMenuOfItsSongAndPlaysIt() {
        start()
        shownTitles(4)
        // Moves Alpha from position 0 to 1, so the row at adapter position 1 is now Alpha's.
        songsFragment.songAdapter.onRowMoved(0, 1)
        waitUntil { rows.findViewHolderForAdapterPosition(1) != null }
        val alphaRow = rows.findViewHolderForAdapterPosition(1)!!.itemView
        alphaRow.findViewById<android.view.View>(R.id.optionsButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_share))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The menu and the tap act on the song at the row's new position, which is Alpha.
        assertEquals(songsFragment.songAdapter.songs[1].mediaUri, share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        alphaRow.performClick()
        assertEquals("Alpha", prefs.playingQueue[prefs.position].title)
    }

    @Test
    fun selectionModePlaysTheSelectedSongsAndCloses() {
        start()
        shownTitles(4)
        val libraryToolbar = library.requireView().findViewById<android.view.View>(R.id.libraryToolbar)
        val toolbar = library.selectionToolbar
        rows.getChildAt(1).performLongClick()
        rows.getChildAt(3).performClick()
        // A long press on Bravo starts selection and a tap on Delta adds it; the selection toolbar
        // replaces the library toolbar.
        assertTrue(toolbar.isVisible && !libraryToolbar.isVisible)
        assertEquals("2 selected", toolbar.title)
        assertEquals(2, songsFragment.songAdapter.selectedItemsCount())
        // Tapping Delta again drops it and Charlie is added, so Bravo and Charlie are played, and
        // the play action closes selection.
        rows.getChildAt(3).performClick()
        rows.getChildAt(2).performClick()
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_play, 0))
        assertTrue(!toolbar.isVisible && libraryToolbar.isVisible)
        assertEquals(listOf("Bravo", "Charlie"), prefs.playingQueue.map { it.title })
        assertEquals(prefs.playingQueue[0].mediaId, com.cymero.music.ui.fragments.player.PlayScreenFragment.currentMediaId)

        rows.getChildAt(0).performLongClick()
        toolbar.findViewById<android.view.View>(0)?.performClick()
        // The close button is found among the toolbar's children by its "Close" description;
        // closing clears every selection.
        val close = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it.contentDescription == "Close" }
        close.performClick()
        assertTrue(!toolbar.isVisible && libraryToolbar.isVisible)
        assertTrue(songsFragment.songAdapter.getSelectSongs().isEmpty())
    }

    @Test
    fun selectionDeleteRemovesEverySelectedTrack() {
        start()
        shownTitles(4)
        rows.getChildAt(0).performLongClick()
        rows.getChildAt(2).performClick()
        library.selectionToolbar.menu.performIdentifierAction(R.id.action_delete, 0)
        // Alpha and Charlie are selected, and the toolbar's delete leaves Bravo and Delta with no
        // dialog answered in this test.
        assertEquals(listOf("Bravo", "Delta"), shownTitles(2))
    }
}
