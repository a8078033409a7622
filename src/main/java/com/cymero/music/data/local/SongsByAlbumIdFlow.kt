/*
 * Loads one album's header and songs from the datasource on the IO dispatcher, then emits that
 * pair from the collector's own context; a null result from the datasource emits nothing.
 */
package com.cymero.music.data.local

import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.AlbumArtistHeader
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal suspend fun FlowCollector<Pair<AlbumArtistHeader, List<Song>>>.collectSongsByAlbumId(
    albumId: Long,
    datasource: SongsDatasource,
    sortOrder: SortOrder,
    sortBy: SortBy ) {

    withContext(Dispatchers.IO) {
        datasource.loadAlbumSongs(albumId,sortOrder,sortBy)
    }?.let { pair -> emit(pair) }
}
