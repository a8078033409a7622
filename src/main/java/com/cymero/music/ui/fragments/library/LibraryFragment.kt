package com.cymero.music.ui.fragments.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.cymero.music.R
import com.cymero.music.databinding.FragmentLibraryBinding
import com.cymero.music.ui.fragments.library.genres.GenresFragment
import com.cymero.music.ui.fragments.library.songs.SongsFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The Library screen: the Songs and Genres tabs under the library toolbar, and the selection
 * toolbar that replaces it while songs are selected.
 */
class LibraryFragment : Fragment() {

    private var _binding: FragmentLibraryBinding? = null
    private val binding get() = _binding!!

    val selectionToolbar: MaterialToolbar get() = binding.selectionToolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLibraryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabs = listOf(R.string.songs to { SongsFragment() }, R.string.genres to { GenresFragment() })
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabs.size
            override fun createFragment(position: Int): Fragment = tabs[position].second()
        }
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.setText(tabs[position].first)
        }.attach()
    }

    fun setToolbarVisibility(visible: Boolean) {
        binding.libraryToolbar.isVisible = visible
    }

    override fun onResume() {
        super.onResume()
        isFragmentVisible = true
    }

    override fun onPause() {
        super.onPause()
        isFragmentVisible = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /** Set when the media store changed under the library, so its rows are read again. */
        var checkNewFilesIncomingOrChange = false

        /** The next media store change reloads the library rows into Room. */
        val isNewFilesIncoming get() = checkNewFilesIncomingOrChange
        var isRefresh = false
        var isFragmentVisible = false
    }
}
