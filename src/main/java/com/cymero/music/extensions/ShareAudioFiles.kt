package com.cymero.music.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cymero.music.data.local.db.Song

/**
 * Shares the songs' audio through the share-target picker.
 */
fun shareAudioFiles(context: Context, songs: List<Song>) {
    val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(songs.map { it.mediaUri }))
        type = "audio/*"
        // Lets the chosen app read the content uris.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(shareIntent, "Share songs via"))
}
