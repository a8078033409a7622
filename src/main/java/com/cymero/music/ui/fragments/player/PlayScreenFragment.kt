package com.cymero.music.ui.fragments.player

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.cymero.music.data.local.db.Song

/**
 * The player screen. Its companion holds the player state that the song lists read.
 */
class PlayScreenFragment : Fragment() {
    companion object {
        /** Set when the queue changed under the player, so the pager rebuilds. */
        var resetViewpager = false

        /** The media id of the song in the player, or null before anything played. */
        var currentMediaId: String? = null

        var onIsPlayingState = false

        /** Posted when the song in the player changes. */
        val refreshCurrentSongAdapter = MutableLiveData<Boolean>()

        /** Posted with the playing state when it changes. */
        val statusPlayer = MutableLiveData<Boolean>()

        /** The song waiting for the ringtone permission result. */
        var selectedSong: Song? = null
    }
}
