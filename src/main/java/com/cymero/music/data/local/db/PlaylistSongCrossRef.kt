package com.cymero.music.data.local.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Links a playlist to the song rows it holds.
 */
@Entity(
    tableName = "playlist_song_cross_ref",
    primaryKeys = ["playlistId", "songId"],
    indices = [Index("songId")]
)
data class PlaylistSongCrossRef(
    val playlistId: Long,
    val songId: Long
)
