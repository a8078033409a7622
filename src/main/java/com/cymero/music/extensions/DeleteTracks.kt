package com.cymero.music.extensions

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.viewmodel.SharedViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Deletes the tracks from the media store off the main thread, in the activity's scope.
 */
fun performDeleteTracks(
    activity: FragmentActivity,
    songs: List<Song>,
    songsDatasource: SongsDatasource,
    sharedViewModel: SharedViewModel
) {
    activity.lifecycleScope.launch(Dispatchers.IO) {
        songsDatasource.deleteTracks(activity, songs, sharedViewModel)
    }
}
