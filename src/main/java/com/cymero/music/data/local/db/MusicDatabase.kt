/*
 * Room database over the songs table, playlists and their cross-reference rows, plus the song
 * view. It hands out both DAOs, and its converter stores Uri columns as text.
 */
package com.cymero.music.data.local.db

import android.net.Uri
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters

@Database(
    entities = [Song::class, PlaylistEntity::class, PlaylistSongCrossRef::class],
    views = [Song::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(MusicDatabase.Converters::class)
abstract class MusicDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun playlistDao(): PlaylistDao

    /**
     * Both directions pass null through; toUri rebuilds a stored string with Uri.parse.
     */
    class Converters {
        @TypeConverter
        fun fromUri(uri: Uri?): String? = uri?.toString()

        @TypeConverter
        fun toUri(value: String?): Uri? = value?.let { Uri.parse(it) }
    }
}
