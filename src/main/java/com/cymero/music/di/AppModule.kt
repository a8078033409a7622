/*
 * Hilt module in the singleton component. It supplies one app-wide IO coroutine scope, one Room
 * database on the music.db file, and the two DAOs taken from that database.
 */
package com.cymero.music.di

import android.content.Context
import androidx.room.Room
import com.cymero.music.data.local.db.MusicDatabase
import com.cymero.music.data.local.db.PlaylistDao
import com.cymero.music.data.local.db.SongDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Lives as long as the app; a failed child does not cancel the others.
     */
    @Provides
    @Singleton
    @Named("IOScope")
    fun provideCoroutineScopeIO(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Singleton, so every injection shares one database instance over the music.db file.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): MusicDatabase =
        Room.databaseBuilder(context, MusicDatabase::class.java, "music.db").build()

    /**
     * Unscoped: the DAO is taken from the singleton database on each injection.
     */
    @Provides
    fun provideSongDao(database: MusicDatabase): SongDao = database.songDao()

    @Provides
    fun providePlaylistDao(database: MusicDatabase): PlaylistDao = database.playlistDao()
}
