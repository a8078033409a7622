package com.cymero.music.mediastore.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import java.io.File

/**
 * Reads a column by name; throws IllegalArgumentException when the cursor lacks it.
 */
fun Cursor.getString(column: String) = getString(getColumnIndexOrThrow(column))

fun Cursor.getLong(column: String) = getLong(getColumnIndexOrThrow(column))

/**
 * The media store's album-art uri for this album id.
 */
fun Long.asArtworkUri(): Uri =
    ContentUris.withAppendedId("content://media/external/audio/albumart".toUri(), this)

/**
 * Saves the bitmap as a PNG in the cache, named by its content, and returns the file's uri.
 */
fun Bitmap.asArtworkUri(context: Context): Uri {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val file = File(context.cacheDir, "artwork_${width}x${height}_${pixels.contentHashCode()}.png")
    if (!file.exists()) {
        file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return Uri.fromFile(file)
}
