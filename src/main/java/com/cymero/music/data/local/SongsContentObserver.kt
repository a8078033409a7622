package com.cymero.music.data.local

import android.database.ContentObserver
import android.net.Uri
import android.util.Log
import com.cymero.music.data.local.db.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

/**
 * The Ref is shared with whoever creates this observer, so the last-seen uri survives across
 * notifications and is visible to that creator.
 */
class SongsContentObserver(
    private val lastChangedUri: Ref.ObjectRef<Uri?>,
    private val scope: ProducerScope<ArrayList<Song>>,
    private val datasource: SongsDatasource
) : ContentObserver(null) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        // Every notification triggers a reload, a repeated one for the same uri too.
        lastChangedUri.element = uri

        // Reload the song list on Dispatchers.IO and send it to the flow
        scope.launch(Dispatchers.IO) {
            try {
                val updatedList = datasource.allSongList
                scope.send(updatedList)
            } catch (e: Exception) {
                // On failure nothing is sent, so collectors keep the last list they received.
                Log.e("MusicApp", "Error fetching updated songs: ${e.message}", e)
            }
        }
    }
}
