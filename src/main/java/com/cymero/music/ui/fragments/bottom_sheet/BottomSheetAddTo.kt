/*
 * Shows a bottom sheet whose list follows the saved playlists from the DAO's flow, and keeps a
 * copy of them so a tapped row maps back to its playlist. The user can create a playlist from the
 * typed name. A tap on a playlist copies the passed songs into it, links their media ids, confirms
 * with a toast and closes the sheet. The songs are read from the arguments once, when the view is
 * created.
 */
package com.cymero.music.ui.fragments.bottom_sheet

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cymero.music.R
import com.cymero.music.data.local.db.PlaylistDao
import com.cymero.music.data.local.db.PlaylistEntity
import com.cymero.music.data.local.db.Song
import com.cymero.music.databinding.BottomSheetAddToBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Lists the playlists, creates one by name, and adds the songs given under object_song_key to
 * the playlist picked.
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class BottomSheetAddTo : Hilt_BottomSheetAddTo() {

    @Inject
    lateinit var playlistDao: PlaylistDao

    private var _binding: BottomSheetAddToBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Kept in the same order as the adapter's names, so a clicked position indexes the matching
     * playlist.
     */
    private var playlists: List<PlaylistEntity> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BottomSheetAddToBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val songs = songsToAdd()
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        binding.playlistList.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission replaces both the stored list and the adapter contents, so a newly
            // created playlist shows up without a manual reload.
            playlistDao.getAllPlaylists().collect { saved ->
                playlists = saved
                adapter.clear()
                adapter.addAll(saved.map { it.playlistName })
            }
        }
        binding.createPlaylist.setOnClickListener {
            val name = binding.playlistName.text.toString().trim()
            // A name of only spaces trims to empty, gets the toast and creates nothing.
            if (name.isEmpty()) {
                Toast.makeText(requireContext(), R.string.playlist_name_empty, Toast.LENGTH_SHORT).show()
            } else {
                binding.playlistName.text.clear()
                viewLifecycleOwner.lifecycleScope.launch { playlistDao.createPlaylist(PlaylistEntity(playlistName = name)) }
            }
        }
        binding.playlistList.setOnItemClickListener { _, _, position, _ ->
            val playlist = playlists[position]
            lifecycleScope.launch {
                // Each song is stored as a copy with songId set to 0 and the picked playlist's id;
                // the media ids are then linked in a second call, insert first and link after.
                playlistDao.insertSongsToPlaylist(songs.map { it.copy(songId = 0, playlistId = playlist.playlistId) })
                playlistDao.linkPlaylistSongs(playlist.playlistId, songs.map { it.mediaId })
                Toast.makeText(requireContext(), getString(R.string.added_to_playlist, playlist.playlistName), Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }
    }

    private fun songsToAdd(): List<Song> {
        val args = requireArguments()
        // From API 33 on, the typed getter is used, and older versions use the untyped one; a
        // missing key gives an empty list, so nothing is added.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelableArrayList("object_song_key", Song::class.java)
        } else {
            @Suppress("DEPRECATION") args.getParcelableArrayList("object_song_key")
        }.orEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
