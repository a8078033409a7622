/*
 * Encodes an ExtraType into an Intent extra and decodes it back, and adds helpers for reading
 * Parcelables across API levels and for sharing a song. Marker types travel as a plain string
 * under the key, while types that carry data travel as a Bundle whose set of keys identifies the
 * type. putExtra and getExtraType must agree on every string and key name, since decoding works
 * only by matching them.
 */
package com.cymero.music.extensions

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import com.cymero.music.data.local.db.Song
import com.cymero.music.utils.ExtraType

/**
 * Tries the string form first, then the Bundle form, and returns null when neither matches a known
 * type.
 */
fun Intent.getExtraType(key: String): ExtraType? {

    val string = getStringExtra(key)

    if (string != null)
        // An unknown string is not an error here; it falls through to the Bundle lookup below.
        when (string) {
            "recently" -> return ExtraType.Recently
            "favorite" -> return ExtraType.Favorite
            "download" -> return ExtraType.Download
        }

    val bundle = getBundleExtra(key)

    bundle?.let {
        // Album needs albumName, artistName and songsSize, which Artist bundles never carry
        // because they use artistAlbum and albumSongsSize instead, so the two branches cannot both
        // match.
        if (it.containsKey("albumName") && it.containsKey("artistName") && it.containsKey(
                "songsSize"
            )
        ) {

            // The empty default applies when the key maps to null.
            val albumName = it.getString("albumName", "")
            val artistName = it.getString("artistName", "")
            val songsSize = it.getInt("songsSize")

            return ExtraType.Album(
                albumName = albumName,
                artistName = artistName,
                songsSize = songsSize
            )
        } else if (it.containsKey("id") && it.containsKey("name") && it.containsKey("songsSize")) {
            val id = it.getLong("id")
            val name = it.getString("name", "")
            val songsSize = it.getInt("songsSize")

            return ExtraType.PlayList(id = id, name = name, songsSize = songsSize)
        } else if (it.containsKey("artistName") && it.containsKey("artistAlbum") && it.containsKey(
                "albumSongsSize"
            )
        ) {
            Log.d("Artistxxxx", "bundle.containsKey sssssssssssssss")

            val artistName = it.getString("artistName", "")
            val artistAlbum = it.getString("artistAlbum", "")
            val albumSongsSize = it.getInt("albumSongsSize")

            return ExtraType.Artist(
                artistName = artistName,
                albumName = artistAlbum,
                songsSize = albumSongsSize
            )
        }
        else{
            Log.d("Artistxxxxx", "artist null null null null")
        }
    }

    return null
}

/**
 * On Android 13 and later this uses the typed overload with T's class, which the reified T
 * supplies; older versions fall back to the deprecated untyped call.
 */
inline fun <reified T : Parcelable> Intent.getParcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        getParcelableExtra(key, T::class.java)
    else
        @Suppress("DEPRECATION") getParcelableExtra(key)

inline fun <reified T : Parcelable> Intent.getParcelableArrayList(key: String): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        getParcelableArrayListExtra(key, T::class.java)
    else
        @Suppress("DEPRECATION") getParcelableArrayListExtra(key)

/**
 * Returns the same Intent so calls can be chained.
 */
fun Intent.putExtra(key: String, extraType: ExtraType): Intent {
    when (extraType) {
        is ExtraType.Favorite -> {
            putExtra(key, "favorite")
        }

        is ExtraType.Recently -> {
            putExtra(key, "recently")
        }

        is ExtraType.Album -> {
            val bundle = Bundle()
            bundle.putString("albumName", extraType.albumName)
            bundle.putString("artistName", extraType.artistName)
            bundle.putInt("songsSize", extraType.songsSize)


            putExtra(key, bundle)
        }

        is ExtraType.PlayList -> {
            val bundle = Bundle()
            bundle.putLong("id", extraType.id)
            bundle.putString("name", extraType.name)
            bundle.putInt("songsSize", extraType.songsSize)

            putExtra(key, bundle)
        }

        is ExtraType.Download -> {
            putExtra(key, "download")

        }

        is ExtraType.Artist -> {
            val bundle = Bundle()
            Log.d("Artistxxxx", "ExtraType.Artist")

            bundle.putString("artistName", extraType.artistName)
            // Stored under artistAlbum and albumSongsSize rather than the Album keys, which is
            // what lets getExtraType tell an Artist bundle from an Album one.
            bundle.putString("artistAlbum", extraType.albumName)
            bundle.putInt("albumSongsSize", extraType.songsSize)
            putExtra(key, bundle)

        }
    }


    return this
}

fun Context.shareSong(song: Song) {
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TITLE, song.title)
        putExtra(
            Intent.EXTRA_TEXT, "Check out this song: ${song.title} by ${song.artist}"
        )
        // Attaches the song's media URI as the stream and offers it through a chooser, so the user
        // picks the receiving app each time.
        putExtra(Intent.EXTRA_STREAM, song.mediaUri)
        type = "audio/*"
    }
    startActivity(Intent.createChooser(shareIntent, "Share song via"))
}
