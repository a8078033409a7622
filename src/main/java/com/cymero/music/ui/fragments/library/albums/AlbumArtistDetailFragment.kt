/*
 * Reads a type, an id and a name from its navigation arguments, loads the matching songs once in
 * the view's lifecycle scope, and shows the title, song count and list. A tap makes the list the
 * playing queue through MusicUtil and the activity-scoped SongsSharedViewModel. The row menu can
 * place a song next, append it to the saved queue or share it.
 */
package com.cymero.music.ui.fragments.library.albums

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.cymero.music.R
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.repository.SongsRepository
import com.cymero.music.databinding.FragmentAlbumArtistDetailBinding
import com.cymero.music.extensions.shareSong
import com.cymero.music.interfaces.IClickListenerSongOption
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.fragments.library.songs.SongsAdapter
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.ui.sharedcomponent.SongsSharedViewModel
import com.cymero.music.utils.MusicUtil
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The songs of one album, artist or genre, by the type and id it is opened with; album and
 * artist take their name from their songs.
 */
@AndroidEntryPoint(Fragment::class)
class AlbumArtistDetailFragment : Hilt_AlbumArtistDetailFragment(), IClickListenerSongOption {

    @Inject
    lateinit var songsRepository: SongsRepository

    @Inject
    lateinit var sharedPrefs: SharedPrefs

    private var _binding: FragmentAlbumArtistDetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so it is the same instance as in any other fragment of this activity
     * that asks for it this way.
     */
    private val viewModel: SongsSharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAlbumArtistDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read with the keys LibraryFragmentDirections writes; a missing id reads as 0.
        val arguments = AlbumArtistDetailFragmentArguments(this)()
        val id = arguments.getLong("id")
        binding.detailRV.layoutManager = LinearLayoutManager(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // first() takes only the current value, so the screen doesn't follow later library
            // changes. For album and artist, the name comes from the albumName of the pair's first
            // element. Any other type, a missing one included, is loaded as a genre and uses the
            // passed name, or "" when absent.
            val (name, songs) = when (arguments.getString("type")) {
                "album" -> songsRepository.getSongsByAlbumId(id).first().let { it.first.albumName to it.second }
                "artist" -> songsRepository.getArtistDetailsByArtistId(id).first().let { it.first.albumName to it.second }
                else -> arguments.getString("name", "") to songsRepository.getDetailSongsByGenreId(id).first()
            }
            showSongs(name, songs)
        }
    }

    private fun showSongs(name: String, songs: List<Song>) {
        binding.detailTitle.text = name
        binding.detailCount.text = getString(R.string.song_count, songs.size)
        // Only the tap callback acts, and the other two are empty; tapping row 2 makes the list
        // the adapter passes the queue, with position 2 playing.
        binding.detailRV.adapter = SongsAdapter(
            this,
            requireContext(),
            songs,
            { _, _, list, position -> MusicUtil.clickToPlaySong(list, position, viewModel, sharedPrefs) },
            { },
            { _, _ -> }
        )
    }

    override fun onOptionSelected(listSong: MutableList<Song>, position: Int, song: Song, actionId: Int) {
        when (actionId) {
            // A copy of the saved queue is passed; addSongToNextPlay edits that copy and saves it
            // back itself.
            R.id.action_play_next -> MusicUtil.addSongToNextPlay(
                sharedPrefs.playingQueue.toMutableList(), PlayScreenFragment.currentMediaId, song, sharedPrefs, viewModel, requireContext()
            )
            // A song already in the queue is left in place, and only the toast shows.
            R.id.action_add_to_queue -> MusicUtil.addSongToQueue(sharedPrefs, song, viewModel, requireContext()) {
                Toast.makeText(context, "Song is already added to queue", Toast.LENGTH_SHORT).show()
            }
            R.id.action_share -> requireContext().shareSong(song)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /** True when opened for an album or an artist, false for a genre. */
        var checkTypeOfScreen = false
    }
}
