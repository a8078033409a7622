/*
 * Drives the genres tab and the album, artist and genre detail screens on the shared library,
 * checking results through the texts on screen. openGenresTab switches the ViewPager2 and waits
 * for the expected number of rows. detailTexts waits for the detail header's song count to appear
 * before it reads anything.
 */
package com.cymero.music

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.fragments.library.albums.AlbumArtistDetailFragment
import com.cymero.music.utils.SortOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class GenresAndDetailTest : AppTest() {

    private fun openGenresTab(rows: Int): RecyclerView {
        // Page 1 of the library pager is the genres tab that genresFragment reads.
        library.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        waitUntil { genresFragment.view?.findViewById<RecyclerView>(R.id.genresRecyclerView)?.childCount == rows }
        return genresFragment.requireView().findViewById(R.id.genresRecyclerView)
    }

    private fun detailTexts(): List<String> {
        // Waiting for a text such as "2 songs" keeps the read from running before the detail
        // header is shown.
        waitUntil { screenTexts().any { it.endsWith(" songs") } }
        return screenTexts()
    }

    @Test
    fun genresHoldingMusicAreListedWithCountsInTheSavedOrder() {
        // Saved before start so the genres screen reads it on first load: descending names give
        // Rock, Pop, Jazz, and the ringtone's Ringer genre is absent.
        SharedPrefs(context).sortOrderGenres = SortOrder.DESCENDING
        start()
        val rows = openGenresTab(3)
        val texts = com.cymero.music.stubs.AppLauncher.screenTexts(rows)
        assertEquals(listOf("Rock", "2 songs", "Pop", "1 songs", "Jazz", "1 songs"), texts)
    }

    @Test
    fun noMusicShowsTheGenresEmptyView() {
        // Only the ringtone file is written, so no genre holds music and the list stays at zero
        // rows.
        start(LIBRARY.filter { it.path.startsWith("Ringtones") })
        openGenresTab(0)
        waitUntil { genresFragment.requireView().findViewById<View>(R.id.emptyView).isVisible }
        assertTrue(genresFragment.requireView().findViewById<View>(R.id.emptyImage).isShown)
    }

    @Test
    fun tappingAGenreOpensItsSongs() {
        start()
        // In the default order child 2 is Rock; its detail lists Alpha and Charlie, with 61 and
        // 125 seconds shown as 1:01 and 2:05.
        openGenresTab(3).getChildAt(2).performClick()
        waitUntil { AlbumArtistDetailFragment.checkTypeOfScreen.not() && screenTexts().contains("Charlie") }
        val texts = detailTexts()
        assertEquals(listOf("Rock", "2 songs", "Alpha", "Zed", "1:01", "Charlie", "Mid", "2:05"), texts)
    }

    @Test
    fun genreMenuDeletesAndSharesItsSongs() {
        start()
        val rows = openGenresTab(3)
        rows.getChildAt(2).findViewById<View>(R.id.optionsButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The share is wrapped in a chooser, so the send intent is read from its EXTRA_INTENT;
        // Rock holds two songs, hence two streams.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_share))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)

        // The same menu's delete removes both Rock songs with no dialog answered here, leaving
        // Bravo and Delta.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_delete))
        waitUntil { songsFragment.songDataSource.allSongList.size == 2 }
        assertEquals(listOf("Bravo", "Delta"), songsFragment.songDataSource.allSongList.map { it.title })
    }

    @Test
    fun songMenuOpensTheAlbumAndTheArtist() {
        val songs = startAndListSongs()
        songsFragment.onOptionSelected(songs, 0, songs[0], R.id.action_album)
        assertEquals(listOf("First", "2 songs", "Alpha", "Zed", "1:01", "Charlie", "Mid", "2:05"), detailTexts())

        // Going back must restore the four-row songs list before the next option is tried.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), shownTitles(4))
        songsFragment.onOptionSelected(songs, 1, songs[1], R.id.action_artist)
        assertEquals(listOf("Amy", "2 songs", "Bravo", "Amy", "0:30", "Delta", "Amy", "0:12"), detailTexts())

        activity.onBackPressedDispatcher.onBackPressed()
        shownTitles(4)
        songsFragment.requireView().findViewById<RecyclerView>(R.id.musicRV).getChildAt(0).performLongClick()
        assertTrue(library.selectionToolbar.isShown)
        assertEquals("1 selected", library.selectionToolbar.title)
        // The genres tab must still fill its three rows while a selection is open.
        openGenresTab(3)
    }
}
