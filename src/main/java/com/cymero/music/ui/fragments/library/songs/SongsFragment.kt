/*
 * Shows the song library in a list and turns taps, long-presses and per-song menu choices into
 * playback, queue, playlist, delete, share, tag-edit, navigation and ringtone requests. Songs come
 * from the activity-scoped SongsSharedViewModel flow, which onAttach asks to load. The first
 * non-empty list of each view builds SongsAdapter and the multi-select helper, and later lists are
 * passed to submitList. Long-press selection uses the toolbar of the parent LibraryFragment. A
 * single-song delete stores its context in static PlayerService fields, and deleteSong finishes
 * the work once SharedViewModel posts updatedDeleteData.
 */
package com.cymero.music.ui.fragments.library.songs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cymero.music.R
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.databinding.FragmentSongsBinding
import com.cymero.music.extensions.handleRingtonePermissionResult
import com.cymero.music.extensions.performDeleteTracks
import com.cymero.music.extensions.requestPermissionsForRingtone
import com.cymero.music.extensions.shareSong
import com.cymero.music.extensions.showConfirmDeleteDialog
import com.cymero.music.interfaces.IClickListener
import com.cymero.music.interfaces.IClickListenerSongOption
import com.cymero.music.preferences.Preferences
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.ui.activity.EditTagActivity
import com.cymero.music.ui.exo_player.PlayerService
import com.cymero.music.ui.fragments.bottom_sheet.BottomSheetAddTo
import com.cymero.music.ui.fragments.library.LibraryFragment
import com.cymero.music.ui.fragments.library.albums.AlbumArtistDetailFragment
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.ui.sharedcomponent.SongsSharedViewModel
import com.cymero.music.utils.MultiSelectHelper
import com.cymero.music.utils.MusicUtil
import com.cymero.music.utils.Utils
import com.cymero.music.viewmodel.SharedViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class SongsFragment : Hilt_SongsFragment(), IClickListener<Int>, IClickListenerSongOption,
    SongsAdapter.OnItemLongClickListener {
    /**
     * Assigned only in setMultiSelector, which runs right after each adapter build, so it stays
     * uninitialized until the first non-empty song list arrives.
     */
    private lateinit var multiSelectHelper: MultiSelectHelper


    @Inject
    lateinit var songDataSource: SongsDatasource

    /**
     * Survives view re-creation, so being initialized does not mean it is attached to the current
     * RecyclerView; collectSongsAndSetAdapter checks both.
     */
    internal lateinit var songAdapter: SongsAdapter

    @Inject
    lateinit var playerService: PlayerService

    @Inject
    lateinit var sharedPrefs: SharedPrefs

    private var _binding: FragmentSongsBinding? = null
    private val viewModel: SongsSharedViewModel by activityViewModels()
    private val sharedViewModel: SharedViewModel by activityViewModels()
    /**
     * Replaced, not appended, on each non-empty emission; an empty emission leaves the previous
     * list here.
     */
    internal var originalListOfSongs = mutableListOf<Song>()

    /**
     * Throws outside the window between onCreateView and onDestroyView, so only view-lifecycle
     * callbacks may use it.
     */
    private val binding get() = _binding!!
    /**
     * Index of the last tapped row in the adapter's list; -1 until a row is tapped.
     */
    private var posClick: Int = -1



    override fun onAttach(context: Context) {
        // Hilt fields are injected inside super.onAttach, so sharedPrefs can be read only after
        // this call.
        super.onAttach(context)
        viewModel.fetchSongs()
        // Applies the saved sort order and sort key to the view model on every attach, so the list
        // comes back in the user's chosen order.
        viewModel.updateSortSongOrder(sharedPrefs.sortOrder, sharedPrefs.sortBy)
        Log.d("testFragment","onAttach: SongsFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        _binding = FragmentSongsBinding.inflate(inflater, container, false)
        return binding.root


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        collectSongsAndSetAdapter()
        initClickListeners()
        setImageEmptyBasedOnTheme()
        observeEvent()
        Log.d("testFragment","On create: SongsFragment")
    }



    private fun collectSongsAndSetAdapter() {
        // flowWithLifecycle limits collection to the view being at least STARTED,
        // distinctUntilChanged drops an equal repeat list, and collectLatest cancels handling of a
        // list that is replaced by a newer one.
        lifecycleScope.launch {
            viewModel.songsSystem
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .distinctUntilChanged()
                .collectLatest { songs ->
                    if (songs.isNotEmpty()) {
                        originalListOfSongs = songs.toMutableList()
                        // After the view is re-created, the new RecyclerView has no adapter, so
                        // the old songAdapter fails the identity check and a fresh adapter and
                        // selection helper are built for the new view.
                        if (::songAdapter.isInitialized && binding.musicRV.adapter === songAdapter) {
                            songAdapter.submitList(songs.toList())
                        } else {
                            // The first non-empty list of each view builds the adapter and the
                            // multi-select toolbar. Later lists go through submitList.
                            setUpSongsAdapter(songs)
                        }
                        showEmptyView(false)
                    } else {
                        showEmptyView(true)
                    }
                }
        }
    }


    private fun initClickListeners() {
        binding.btnPlayAll.setOnClickListener {
            // Before the first non-empty list the buttons do nothing; afterwards they play from
            // the adapter's current list, not from originalListOfSongs.
            if (::songAdapter.isInitialized) MusicUtil.onPlayAllClick(songAdapter.songs, sharedPrefs, viewModel)
        }

        binding.btnShuffle.setOnClickListener {
            if (::songAdapter.isInitialized) MusicUtil.onPlayShuffleClick(songAdapter.songs, sharedPrefs, viewModel)
        }


    }


    /**
     * Builds the adapter for the current view. A row tap records its index and starts playback
     * from that index of the adapter's list. A selection change updates the toolbar count only
     * once the helper exists, because the helper is created after the adapter.
     */
    internal fun setUpSongsAdapter(list: List<Song>) {
        songAdapter = SongsAdapter(
            callbackOptionSong = this,
            context = requireContext(),
            musicList = list.toMutableList(),
            onItemClicked = { _, _, _, clickPos ->
                posClick = clickPos
                MusicUtil.clickToPlaySong(songAdapter.songs, clickPos, viewModel, sharedPrefs)

            },
            onDragCompleted = {

            },
            onSongsSelected = { _,_ ->
                if(::multiSelectHelper.isInitialized){
                    multiSelectHelper.updateSelectionCount(songAdapter.getSelectSongs().size)
                }
            }

        )

        binding.musicRV.adapter = songAdapter
        // Long-press is wired before setMultiSelector returns, and both run on the main thread, so
        // onItemLongClicked never sees an uninitialized helper.
        songAdapter.setOnItemLongClickListener(this)
        // Must follow the adapter assignment, because the helper's close and menu callbacks use
        // songAdapter.
        setMultiSelector()
    }


    override fun clickAlbum(t: Int, sharedImageView: ImageView, pos: Int) {
        TODO("Not yet implemented")
    }

    override fun clickItem(t: Int) {
    }


    override fun onOptionSelected(
        listSong: MutableList<Song>, position: Int, song: Song, actionId: Int,
    ) {
        when (actionId) {
            R.id.action_play_next -> {
                // The playing queue comes from preferences, and the chosen song is placed after
                // the current media id.
                val updateListSong = sharedPrefs.playingQueue.toMutableList()
                Log.d("testSongCurrent", "SongName: ${song.title}")
                MusicUtil.addSongToNextPlay(
                    updateListSong,
                    PlayScreenFragment.currentMediaId,
                    song,
                    sharedPrefs,
                    viewModel,
                    requireContext()
                )

            }

            R.id.action_add_to_queue -> {

                MusicUtil.addSongToQueue(
                    sharedPrefs,
                    song,
                    viewModel,
                    requireContext()
                ) {
                    // Runs as the duplicate callback, which shows a toast when the song is already
                    // queued.
                    Toast.makeText(context, "Song is already added to queue", Toast.LENGTH_SHORT)
                        .show()
                }

            }

            R.id.action_add -> {
                Utils.showAddToBottomSheet(childFragmentManager, song, 0)

            }

            R.id.action_delete -> {
                // On confirm, the static PlayerService fields record the screen type, the song and
                // the list it came from before deletion starts. listOfSongsToDelete is nullable,
                // so the add is skipped when it is null.
                requireContext().showConfirmDeleteDialog(
                    title = "Delete Song",
                    message = "This will remove the song permanently.",
                    onConfirm = {
                        PlayerService.typeOfScreenDelete=0
                        PlayerService.listOfSongsToDelete?.add(song)
                        PlayerService.originalSongsListDeleteFragment=listSong
                        performDeleteTracks(requireActivity(), listOf(song), songDataSource,sharedViewModel)
                    }
                ) {}
            }

            R.id.action_share -> {
                requireContext().shareSong(song)
            }


            R.id.action_track_detail -> {
                val intent = Intent(requireContext(), EditTagActivity::class.java)
                // Uses the same key that addSongToPlaylist uses for its bundle; here the value is
                // one song, there it is a list.
                intent.putExtra("object_song_key", song)
                startActivity(intent)

            }

            R.id.action_album -> {
                // Set before navigating, so the detail screen can read it when it opens.
                AlbumArtistDetailFragment.checkTypeOfScreen = true
                Utils.navigateToAlbumArtistDetail(
                    findNavController(),
                    "album",
                    song.albumId
                )

            }

            R.id.action_artist -> {
                AlbumArtistDetailFragment.checkTypeOfScreen = true
                Utils.navigateToAlbumArtistDetail(
                    findNavController(),
                    "artist",
                    song.artistId
                )

            }

            R.id.action_set_as -> {
                // Stored statically because the permission result arrives later in
                // onRequestPermissionsResult, which reads this field.
                PlayScreenFragment.selectedSong=song
                requestPermissionsForRingtone(this, song)
            }





        }
    }



    internal fun showEmptyView(show: Boolean) {
        if (show) {
            binding.emptyView.visibility = View.VISIBLE

            binding.musicRV.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE

            binding.musicRV.visibility = View.VISIBLE

        }
    }

    private fun initRecyclerView() {
        // The layout manager is set here, but the adapter is attached only when the first
        // non-empty list arrives.
        binding.musicRV.setHasFixedSize(true)
        binding.musicRV.layoutManager = LinearLayoutManager(requireContext())

    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The flow collector and the LiveData observers are tied to the view lifecycle, so they
        // stop here too; songAdapter is kept and replaced on the next view.
        _binding = null
    }

    private fun getQueueSongsPref(): List<Song> {
        return sharedPrefs.playingQueue
    }

    private fun getQueueSongsPos(): Int {
        return sharedPrefs.position
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setImageEmptyBasedOnTheme() {
        val preferences = Preferences()
        // Both green themes share one image, and any other theme value falls back to the default
        // empty-song image.
        val src: Int = when (preferences.getTheme(requireContext())) {
            "green_light" -> R.drawable.empty_green
            "green_dark" -> R.drawable.empty_green
            else -> {
                R.drawable.empty_song
            }
        }
        binding.emptyImage.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                src
            )
        )
    }


    private fun observeEvent() {
        // Neither event carries row positions, so all rows are rebound to refresh the current-song
        // and play-state display.
        PlayScreenFragment.refreshCurrentSongAdapter.observe(viewLifecycleOwner) {
            if (::songAdapter.isInitialized) {
                songAdapter.notifyDataSetChanged()
            }
        }
        PlayScreenFragment.statusPlayer.observe(viewLifecycleOwner) {
            if (::songAdapter.isInitialized) {
                songAdapter.notifyDataSetChanged()
            }
        }
        sharedViewModel.updatedDeleteData.observe(viewLifecycleOwner){
            // Only non-null values start the delete follow-up, and clearDataValue runs after
            // deleteSong.
            if(it!=null){
                deleteSong()
                MusicUtil.clearDataValue(sharedViewModel)
            }

        }


    }


    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        // If no song was stored by the set-as action, the permission result is ignored.
        PlayScreenFragment.selectedSong?.let {
            handleRingtonePermissionResult(
                this, requestCode, grantResults,
                it
            )
        }

    }

    override fun onItemLongClicked(view: View, song: Song, songList: List<Song>, position: Int) {
        // The first long-press enters selection mode and hides the library toolbar; later
        // long-presses only add songs to the selection.
        if (!multiSelectHelper.isInSelectionMode()) {
            multiSelectHelper.startSelection()
            (parentFragment as? LibraryFragment)?.setToolbarVisibility(false)
        }
        songAdapter.toggleSelections(song, true)
        multiSelectHelper.updateSelectionCount(songAdapter.getSelectSongs().size)
    }

    private fun setMultiSelector() {
        // The hard cast requires this fragment to be a child of LibraryFragment; any other parent
        // makes the cast throw.
        val toolbar = (parentFragment as LibraryFragment).selectionToolbar

        // On close, the adapter selection is cleared, then selection mode ends, then the library
        // toolbar is shown again.
        multiSelectHelper = MultiSelectHelper(

            toolbar = toolbar,
            onClose = {
                songAdapter.clearSelection()
                multiSelectHelper.finishSelection()
                (parentFragment as? LibraryFragment)?.setToolbarVisibility(true)
            },
            onMenuItemClick = { item ->
                when (item) {
                    // Handled items return true and unknown ones false. The trailing also shows
                    // the library toolbar again if the action ended selection mode. For example,
                    // add-to-playlist with songs selected ends selection and the toolbar comes
                    // back, but with nothing selected the mode stays on and the toolbar stays
                    // hidden.
                    R.id.action_add_playlist -> {
                        addSongToPlaylist()
                        Log.d("testClickItem","ssss")
                        true
                    }

                    R.id.action_play -> {
                        addSongsListToQueue()
                        true
                    }

                    // Unlike play and add-to-playlist, this ends selection even when no song is
                    // selected.
                    R.id.action_delete -> {
                        deleteSelectedSongs()
                        true
                    }

                    else -> {false}
                }.also { (parentFragment as? LibraryFragment)?.setToolbarVisibility(!multiSelectHelper.isInSelectionMode()) }
            }
        )
        multiSelectHelper.setupMenu(R.menu.selection_menu)
    }
    private fun addSongsListToQueue() {
        val selectData = songAdapter.getSelectSongs()
        // With an empty selection nothing happens and selection mode stays active.
        if (selectData.isNotEmpty()) {
            MusicUtil.addListSongToNewQueue(
                sharedPrefs,
                selectData,
                viewModel,
                requireContext()
            )
            // The selected songs become the new queue, and playback starts at index 0 of that
            // selection.
            MusicUtil.clickToPlaySong(
                selectData,
                0,
                viewModel,
                sharedPrefs
            )
            songAdapter.clearSelection()
            multiSelectHelper.finishSelection()
        }

    }

    private fun addSongToPlaylist() {
        val addToSheet = BottomSheetAddTo()
        val selectedSongs = songAdapter.getSelectSongs()
        if (selectedSongs.isNotEmpty()) {
            val args = Bundle()
            args.putParcelableArrayList(
                "object_song_key",
                ArrayList(selectedSongs)
            )
            args.putInt("folder_detail_key", 1)
            addToSheet.arguments = args
            addToSheet.show(childFragmentManager, addToSheet.tag)
            // Clearing runs after show, but the sheet already holds its own ArrayList built from
            // the selected songs.
            songAdapter.clearSelection()
            multiSelectHelper.finishSelection()
        }

    }


    private fun deleteSelectedSongs() {
        val selectedSongs = songAdapter.getSelectSongs()

        // Passes the adapter's full list along with the selected songs to multipleDeleteSongs.
        MusicUtil.multipleDeleteSongs(
            selectedSongs,
            requireActivity(),
            songAdapter.songs,
            sharedViewModel,
            songDataSource
        )
        songAdapter.clearSelection()
        multiSelectHelper.finishSelection()
    }

    private fun deleteSong() {
        // Reads the list stored by the single-song delete confirm in onOptionSelected; if it is
        // null, nothing is updated.
        PlayerService.originalSongsListDeleteFragment?.let {
            MusicUtil.deleteSong(
                it,
                viewModel,
                sharedPrefs,
                requireContext(),
                PlayScreenFragment.onIsPlayingState
            )
        }


    }


}
