package com.cymero.music.ui.exo_player

import android.content.Context
import android.media.MediaPlayer
import com.cymero.music.data.local.db.Song
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plays one song at a time on the framework's player and publishes the player state through
 * PlayScreenFragment's companion. A song that ends leads to the next one of the saved queue.
 * Called on the main thread.
 */
@Singleton
class PlayerService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sharedPrefs: SharedPrefs
) {

    val player = MediaPlayer().apply { setOnCompletionListener { playNext() } }

    fun play(song: Song) {
        player.reset()
        player.setDataSource(context, song.mediaUri)
        player.prepare()
        player.start()
        PlayScreenFragment.currentMediaId = song.mediaId
        setPlaying(true)
        PlayScreenFragment.refreshCurrentSongAdapter.value = true
    }

    fun stop() {
        player.reset()
        PlayScreenFragment.currentMediaId = null
        setPlaying(false)
    }

    /**
     * Plays the queue's next song; after the last one, or when the next can't be opened, stops.
     */
    private fun playNext() {
        val next = sharedPrefs.playingQueue.getOrNull(sharedPrefs.position + 1) ?: return stop()
        try {
            play(next)
        } catch (e: IOException) {
            return stop()
        }
        sharedPrefs.position += 1
    }

    private fun setPlaying(playing: Boolean) {
        PlayScreenFragment.onIsPlayingState = playing
        PlayScreenFragment.statusPlayer.value = playing
    }

    companion object {
        /** The screen a delete started from: 0 for the songs list. */
        var typeOfScreenDelete = -1

        /** The songs being deleted, removed from the list and the queue once the delete is done. */
        var listOfSongsToDelete: MutableList<Song>? = mutableListOf()

        /** The list the deleted songs are shown in. */
        var originalSongsListDeleteFragment: MutableList<Song>? = null
    }
}
