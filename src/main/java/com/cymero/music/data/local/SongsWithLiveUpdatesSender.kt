package com.cymero.music.data.local

import android.util.Log
import com.cymero.music.data.local.db.Song
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<ArrayList<Song>>.sendAllSongs(datasource: SongsDatasource) {

    // A failed read is logged and swallowed, so no initial list is sent. A cancellation is rethrown.
    try {
        val allSongs = datasource.allSongList
        send(allSongs)
    }
    catch(e : Exception) {
        if (e is CancellationException) throw e
        Log.e("MusicApp","Error fetching songs initially: ${e.message}", e)
    }
}
