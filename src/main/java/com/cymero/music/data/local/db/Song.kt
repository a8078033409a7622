package com.cymero.music.data.local.db

import android.net.Uri
import android.os.Parcelable
import androidx.room.DatabaseView
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * One track, as the media store lists it and as Room keeps it. A row with no playlistId is a
 * library row; a playlist holds its own rows, one per song, with its playlistId. The table is
 * `songs`; the view `song` reads the same rows for the playlist queries.
 */
@Parcelize
@Entity(tableName = "songs", indices = [Index(value = ["playlistId", "mediaId"], unique = true)])
@DatabaseView(viewName = "song", value = "SELECT * FROM songs")
data class Song(
    @PrimaryKey(autoGenerate = true)
    val songId: Long = 0,
    val playlistId: Long? = null,
    val mediaId: String,
    val parentMediaId: Int,
    val artistId: Long,
    val albumId: Long,
    val mediaUri: Uri,
    val artworkUri: Uri? = null,
    val title: String,
    val artist: String,
    val album: String,
    val folder: String = "",
    val duration: Long,
    val date: Long? = null,
    val songPath: String? = null,
    val songOrder: Int = 0,
    val folderPath: String? = null,
    val genre: String? = null,
    val year: Int = -1,
    val trackNumber: Int = -1,
    val discNumber: Int = -1,
    val isFavorite: Int = 0
) : Parcelable
