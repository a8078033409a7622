package com.cymero.music.data.local

/**
 * Keyed by artist id; artists missing here are counted as zero songs.
 */
@JvmName("songCountDeferred")
internal suspend fun SongsDatasource.songCountDeferred(): Map<Long, Int> { return getSongCountsForArtists() }
