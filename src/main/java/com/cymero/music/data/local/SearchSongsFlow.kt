/*
 * Wraps a song-list flow so that each list the source emits is filtered, sorted and re-emitted. A
 * song matches when its title, artist, album, folder or genre contains the query, ignoring case.
 * Matches are ordered by the datasource's compareSongs using the stored sort order and key.
 */
package com.cymero.music.data.local

import com.cymero.music.data.local.db.Song
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class SearchSongsFlow(
    private val source: Flow<List<Song>>,
    private val queryLowerCase: String,
    private val datasource: SongsDatasource,
    private val sortOrder: SortOrder,
    private val sortBy: SortBy
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        // An empty list goes straight to emptyList(). Null fields never match. A list with no
        // matches also emits an empty list.
        source.collect { songsList ->
            val result = songsList
                .takeIf { it.isNotEmpty() }
                ?.asSequence()
                ?.filter { song ->
                    listOf(song.title, song.artist, song.album, song.folder, song.genre)
                        .any { it?.contains(queryLowerCase, ignoreCase = true) == true }
                }
                ?.sortedWith { s1, s2 -> datasource.compareSongs(s1, s2, sortOrder, sortBy) }
                ?.toList()
                ?: emptyList()

            collector.emit(result)
        }
    }
}
