package com.cymero.music.data.local

import android.net.Uri

/**
 * Keyed by artist id; callers use first as cover URI and second as top album name.
 */
@JvmName("artistAlbumDataDeferred")
internal suspend fun SongsDatasource.artistAlbumDataDeferred(): Map<Long, Pair<Uri, String>> { return getArtistsAlbumData() }
