package com.cymero.music.ui.sharedcomponent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.Genre
import com.cymero.music.data.repository.SongsRepository
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.exo_player.PlayerService
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The library's song and genre lists, in their saved order, and the player's controls.
 */
@HiltViewModel
class SongsSharedViewModel @Inject constructor(
    private val songsRepository: SongsRepository,
    private val songsDatasource: SongsDatasource,
    private val playerService: PlayerService,
    sharedPrefs: SharedPrefs
) : ViewModel() {

    private val _songsSystem = MutableStateFlow<List<Song>>(emptyList())
    val songsSystem: StateFlow<List<Song>> = _songsSystem

    private val _genres = MutableStateFlow<List<Genre>>(emptyList())
    val genres: StateFlow<List<Genre>> = _genres

    private val songSort = MutableStateFlow(sharedPrefs.sortOrder to sharedPrefs.sortBy)
    private var songsJob: Job? = null

    /**
     * Follows the media store's songs, each list sorted by the current song sort.
     */
    fun fetchSongs() {
        songsJob?.cancel()
        songsJob = viewModelScope.launch {
            combine(songsRepository.getSongsList(), songSort) { songs, (sortOrder, sortBy) ->
                songs.sortedWith { song1, song2 -> songsDatasource.compareSongs(song1, song2, sortOrder, sortBy) }
            }.collect { _songsSystem.value = it }
        }
    }

    /**
     * Saves the song sort and re-sorts the list with it.
     */
    fun updateSortSongOrder(sortOrder: SortOrder, sortBy: SortBy) {
        songsRepository.updateSortOrder(sortOrder, sortBy)
        songSort.value = sortOrder to sortBy
    }

    /**
     * Loads the genres that hold music, ordered by the selector's value in the given order.
     */
    fun fetchGenres(selector: (Genre) -> String, sortOrder: SortOrder) {
        viewModelScope.launch {
            songsRepository.getGenres().collect { genres ->
                _genres.value = when (sortOrder) {
                    SortOrder.ASCENDING -> genres.sortedBy { selector(it).lowercase() }
                    SortOrder.DESCENDING -> genres.sortedByDescending { selector(it).lowercase() }
                }
            }
        }
    }

    fun play(song: Song) = playerService.play(song)

    fun stop() = playerService.stop()
}
