/*
 * Shows the library's music genres in a list, swaps to an empty-state image when there are none,
 * and handles each genre's menu actions. Loading starts in onAttach, which asks the
 * fragment-scoped view model for genres, passing a name selector and the stored genre sort order.
 * onViewCreated sets the themed empty image and the layout manager, then collects the genres flow.
 * Each non-empty list gets a new adapter whose click lambda opens the detail screen. Delete and
 * share are passed to extension functions; delete also gets the injected data source and the
 * activity-scoped shared view model.
 */
package com.cymero.music.ui.fragments.library.genres

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cymero.music.R
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.Genre
import com.cymero.music.databinding.FragmentGenresBinding
import com.cymero.music.extensions.performDeleteTracks
import com.cymero.music.extensions.shareAudioFiles
import com.cymero.music.interfaces.IClickListenerGenresOption
import com.cymero.music.preferences.Preferences
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.fragments.library.LibraryFragmentDirections
import com.cymero.music.ui.fragments.library.albums.AlbumArtistDetailFragment
import com.cymero.music.ui.sharedcomponent.SongsSharedViewModel
import com.cymero.music.viewmodel.SharedViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

@AndroidEntryPoint(Fragment::class)
class GenresFragment : Hilt_GenresFragment(), IClickListenerGenresOption {

    /**
     * Holds the view binding and is null until onCreateView assigns it; code reads it through the
     * non-null getter below.
     */
    private var _binding: FragmentGenresBinding? = null
    private lateinit var genresAdapter: GenresAdapter
    private val viewModel: SongsSharedViewModel by viewModels()
    /**
     * Scoped to the activity rather than this fragment, so the same instance is handed to the
     * delete helper and seen by other screens.
     */
    private val sharedViewModel: SharedViewModel by activityViewModels()

    @Inject
    lateinit var songDataSource: SongsDatasource

    @Inject
    lateinit var sharedPrefs: SharedPrefs

    /**
     * The fetch comes after super.onAttach because Hilt fragments are injected there, so
     * sharedPrefs is ready by this call.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel.fetchGenres(
            { genre -> genre.name },
            sharedPrefs.sortOrderGenres
        )
    }

    /**
     * Throws if read while _binding is null, so view code must run only after onCreateView.
     */
    private val binding get() = _binding!!
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentGenresBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun initRecyclerView() {
        binding.genresRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
        }
    }

    private fun setImageEmptyBasedOnTheme() {
        // Both green theme values map to the same green image; any other value falls back to the
        // default empty image.
        val drawableId = when (Preferences().getTheme(requireContext())) {
            "green_light" -> R.drawable.empty_green
            "green_dark" -> R.drawable.empty_green
            else -> R.drawable.empty_song
        }

        val drawable = ContextCompat.getDrawable(requireContext(), drawableId)

        binding.emptyImage.setImageDrawable(drawable)
    }

    private fun collectGenresAndSetAdapter() {
        // Collecting in the view lifecycle scope ends the collection with the view, so the binding
        // is not touched once the view is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops work on an older list when a newer one arrives.
            viewModel.genres.collectLatest {
                if (it.isNotEmpty()) {
                    setUpGenresAdapter(it)
                    showEmptyView(false)
                } else {
                    showEmptyView(true)
                }
            }
        }
    }

    /**
     * A new adapter replaces the previous one on every non-empty emission, and the adapter field
     * always points to the latest one.
     */
    fun setUpGenresAdapter(genres: List<Genre>) {
        genresAdapter = GenresAdapter(
            requireContext(), this,
            genres
        ) { genreData ->
            val type = "Genres"
            // This shared flag on the detail fragment is set before navigating, so the detail
            // screen reads it when it opens.
            AlbumArtistDetailFragment.checkTypeOfScreen = false
            // Arguments in order: genre name, the title "Genres Detail", song count, type
            // "Genres", the URI as a string, and the genre id.
            val action =
                LibraryFragmentDirections.actionNavigationLibraryToAlbumArtistDetailFragment(
                    genreData.name,
                    "$type Detail",
                    genreData.sizeOfSongs,
                    type, genreData.uri.toString(), genreData.id
                )
            findNavController().navigate(action)
        }
        binding.genresRecyclerView.adapter = genresAdapter
    }

    /**
     * Only one of the empty view and the list is visible at a time.
     */
    fun showEmptyView(show: Boolean) {
        if (show) {
            binding.emptyView.visibility = View.VISIBLE
            binding.genresRecyclerView.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.genresRecyclerView.visibility = View.VISIBLE
        }
    }

    override fun clickItem(position: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty image and layout manager are set before collection starts, so the first
        // emission finds the list configured.
        setImageEmptyBasedOnTheme()
        initRecyclerView()
        collectGenresAndSetAdapter()
        Log.d("testFragment", "On create: GenresFragment")
    }

    override fun onOptionSelected(
        listOfSongs: List<Song>?,
        genreName: String,
        uri: Uri,
        actionId: Int
    ) {
        when (actionId) {
            R.id.action_track_detail -> {

            }
            R.id.action_add -> {

            }
            R.id.action_album -> {

            }

            R.id.action_artist -> {

            }

            // A null song list skips the delete entirely.
            R.id.action_delete -> listOfSongs?.let {
                performDeleteTracks(
                    requireActivity(),
                    it,
                    songDataSource,
                    sharedViewModel
                )
            }
            R.id.action_set_as -> {

            }
            R.id.action_share -> listOfSongs?.let {
                shareAudioFiles(
                    requireContext(),
                    it
                )
            }
        }
    }
}
