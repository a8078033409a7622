/*
 * Binds a fixed list of genres to rows showing name and song count. A row tap reports the position
 * to the listener and then passes the genre to onGenreClicked. The options menu loads the genre's
 * songs through a Hilt entry point on the application, then hands them to the listener with the
 * genre's name, its uri and the picked item id.
 */
package com.cymero.music.ui.fragments.library.genres

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.cymero.music.R
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.data.local.models.Genre
import com.cymero.music.databinding.ItemGenreBinding
import com.cymero.music.interfaces.IClickListenerGenresOption
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Genre rows with their song count. A tap opens the genre; a menu item goes to the listener with
 * the genre's songs.
 */
class GenresAdapter(
    private val context: Context,
    private val optionListener: IClickListenerGenresOption,
    private val genres: List<Genre>,
    private val onGenreClicked: (Genre) -> Unit
) : RecyclerView.Adapter<GenresAdapter.GenreHolder>() {

    /**
     * Lets this adapter, which isn't injected itself, get SongsDatasource from the application's
     * singleton component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface GenresAdapterEntryPoint {
        fun songsDatasource(): SongsDatasource
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreHolder =
        GenreHolder(ItemGenreBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = genres.size

    override fun onBindViewHolder(holder: GenreHolder, position: Int) {
        val genre = genres[position]
        holder.binding.genreName.text = genre.name
        holder.binding.genreCount.text = context.getString(R.string.song_count, genre.sizeOfSongs)
        // Listeners are set again on every bind, so a recycled holder loses the previous genre's
        // handlers; the position is captured at bind time.
        holder.itemView.setOnClickListener {
            optionListener.clickItem(position)
            onGenreClicked(genre)
        }
        holder.binding.optionsButton.setOnClickListener { view ->
            val popupMenu = PopupMenu(context, view)
            popupMenu.menuInflater.inflate(R.menu.menu_song_list_item, popupMenu.menu)
            // Returning true marks the menu click as handled.
            popupMenu.setOnMenuItemClickListener { item ->
                optionListener.onOptionSelected(songsOf(genre), genre.name, genre.uri, item.itemId)
                true
            }
            popupMenu.show()
        }
    }

    /**
     * runBlocking waits on the calling thread for the first value of the genre's song flow, so the
     * menu callback returns only after the songs are loaded.
     */
    private fun songsOf(genre: Genre): List<Song> = runBlocking {
        EntryPointAccessors.fromApplication(context.applicationContext, GenresAdapterEntryPoint::class.java)
            .songsDatasource().getDetailSongsByGenre(genreId = genre.id).first()
    }

    class GenreHolder(val binding: ItemGenreBinding) : RecyclerView.ViewHolder(binding.root)
}
