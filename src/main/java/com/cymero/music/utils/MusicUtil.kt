package com.cymero.music.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.cymero.music.R
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.extensions.performDeleteTracks
import com.cymero.music.mediastore.util.asArtworkUri
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.exo_player.PlayerService
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.ui.sharedcomponent.SongsSharedViewModel
import com.cymero.music.viewmodel.SharedViewModel
import java.util.concurrent.TimeUnit

/**
 * Playback, queue and delete actions of the song lists. The queue is the saved playingQueue with
 * its position.
 */
object MusicUtil {

    /**
     * m:ss, or h:mm:ss from one hour on; e.g. 185000 ms gives "3:05".
     */
    fun formatDuration(duration: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(duration)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%d:%02d".format(minutes, seconds)
    }

    /**
     * The album art uri of the song's album, or null when the song is not in the media store.
     */
    fun getSongArtworkUriBySongId(context: Context, mediaId: String): String? {
        val songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId.toLongOrNull() ?: return null)
        return context.contentResolver.query(songUri, arrayOf(MediaStore.Audio.Media.ALBUM_ID), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0).asArtworkUri().toString() else null }
    }

    /**
     * Shows the image at the uri, or the placeholder when it can't be opened.
     */
    fun loadImage(context: Context, imageView: ImageView, uri: String) {
        imageView.setImageDrawable(null)
        if (uri.isNotEmpty()) imageView.setImageURI(Uri.parse(uri))
        if (imageView.drawable == null) imageView.setImageDrawable(context.getDrawable(R.drawable.art_placeholder))
    }

    fun onPlayAllClick(songs: List<Song>, sharedPrefs: SharedPrefs, viewModel: SongsSharedViewModel) {
        clickToPlaySong(songs, 0, viewModel, sharedPrefs)
    }

    fun onPlayShuffleClick(songs: List<Song>, sharedPrefs: SharedPrefs, viewModel: SongsSharedViewModel) {
        clickToPlaySong(songs.shuffled(), 0, viewModel, sharedPrefs)
    }

    /**
     * The list becomes the queue and the song at position plays. An empty list does nothing.
     */
    fun clickToPlaySong(songs: List<Song>, position: Int, viewModel: SongsSharedViewModel, sharedPrefs: SharedPrefs) {
        val song = songs.getOrNull(position) ?: return
        sharedPrefs.playingQueue = songs
        sharedPrefs.position = position
        viewModel.play(song)
    }

    /**
     * Puts the song right after the playing one (or first, when none plays), taking it out of its
     * old place in the queue.
     */
    fun addSongToNextPlay(
        queue: MutableList<Song>,
        currentMediaId: String?,
        song: Song,
        sharedPrefs: SharedPrefs,
        viewModel: SongsSharedViewModel,
        context: Context
    ) {
        queue.removeAll { it.mediaId == song.mediaId }
        val playing = currentMediaId?.let { Utils.extractMediaNumber(it) }
        val playingIndex = queue.indexOfFirst { it.mediaId.toLongOrNull() == playing }
        queue.add(playingIndex + 1, song)
        sharedPrefs.playingQueue = queue
        if (playingIndex >= 0) sharedPrefs.position = playingIndex
    }

    /**
     * Appends the song to the queue; a song already there is left and onAlreadyQueued runs.
     */
    fun addSongToQueue(
        sharedPrefs: SharedPrefs,
        song: Song,
        viewModel: SongsSharedViewModel,
        context: Context,
        onAlreadyQueued: () -> Unit
    ) {
        val queue = sharedPrefs.playingQueue
        if (queue.any { it.mediaId == song.mediaId }) {
            onAlreadyQueued()
        } else {
            sharedPrefs.playingQueue = queue + song
        }
    }

    fun addListSongToNewQueue(sharedPrefs: SharedPrefs, songs: List<Song>, viewModel: SongsSharedViewModel, context: Context) {
        sharedPrefs.playingQueue = songs
        sharedPrefs.position = 0
    }

    /**
     * Deletes the songs from the media store; the list and the queue follow once the delete is done.
     */
    fun multipleDeleteSongs(
        songs: List<Song>,
        activity: FragmentActivity,
        listSongs: List<Song>,
        sharedViewModel: SharedViewModel,
        songsDatasource: SongsDatasource
    ) {
        if (songs.isEmpty()) return
        PlayerService.typeOfScreenDelete = 0
        PlayerService.listOfSongsToDelete = songs.toMutableList()
        PlayerService.originalSongsListDeleteFragment = listSongs.toMutableList()
        performDeleteTracks(activity, songs, songsDatasource, sharedViewModel)
    }

    /**
     * Runs once a delete is done: the deleted songs leave the list and the queue, and a deleted
     * song that was playing stops.
     */
    fun deleteSong(
        listSongs: MutableList<Song>,
        viewModel: SongsSharedViewModel,
        sharedPrefs: SharedPrefs,
        context: Context,
        isPlaying: Boolean
    ) {
        val deletedIds = PlayerService.listOfSongsToDelete.orEmpty().map { it.mediaId }
        if (deletedIds.isEmpty()) return
        listSongs.removeAll { it.mediaId in deletedIds }
        sharedPrefs.removeFromQueue(deletedIds)
        if (PlayScreenFragment.currentMediaId in deletedIds && isPlaying) viewModel.stop()
        PlayerService.listOfSongsToDelete?.clear()
    }

    fun clearDataValue(sharedViewModel: SharedViewModel) {
        sharedViewModel.updatedDeleteData.value = null
    }
}
