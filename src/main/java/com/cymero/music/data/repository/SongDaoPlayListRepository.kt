package com.cymero.music.data.repository

import android.content.Context

import com.cymero.music.data.local.db.SongDao
import com.cymero.music.preferences.SharedPrefs

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

/**
 * Repository holding the [SongDao] and preferences used for playlist songs.
 */
class SongDaoPlayListRepository @Inject constructor(
    @ApplicationContext val context: Context,
    private val songDao: SongDao,
    private val preferencesDataSource: SharedPrefs
) {

}
