package com.cymero.music.data.local.db

import android.os.Parcelable
import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import kotlinx.parcelize.Parcelize

/**
 * Data class representing a playlist along with its associated songs
 *
 * @property playlistEntity Base playlist information from the playlist table
 * @property songs List of songs associated with this playlist from the song table
 */
@Parcelize
data class PlaylistWithSongs(
    @Embedded val playlistEntity: PlaylistEntity,
    @Relation(
        parentColumn = "playlistId",
        entityColumn = "songId",
        associateBy = Junction(
            value = PlaylistSongCrossRef::class,
            parentColumn = "playlistId",
            entityColumn = "songId"
        )
    )
    val songs: List<Song>
) : Parcelable
