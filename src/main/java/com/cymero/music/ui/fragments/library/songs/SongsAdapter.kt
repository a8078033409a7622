/*
 * Shows songs in a RecyclerView list, highlights the song whose id matches the player's current
 * media id, and turns taps into playback, selection or option-menu callbacks. A tap calls
 * onItemClicked until a long press turns on multi-selection mode; after that, taps add or remove
 * songs in selectedSongs, and every change redraws the rows so their backgrounds match. musicList
 * and selectedSongs are shared by binding, the row listeners, the drag callbacks and swipe
 * removal. An ItemTouchHelper swaps rows in musicList while a row is dragged, and the reordered
 * list is sent out when the drag ends.
 */
package com.cymero.music.ui.fragments.library.songs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.cymero.music.R
import com.cymero.music.data.local.db.Song
import com.cymero.music.databinding.MusicViewBinding
import com.cymero.music.interfaces.IClickListenerSongOption
import com.cymero.music.preferences.Preferences
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.ui.fragments.queue.util.RecyclerRowMoveCallBack
import com.cymero.music.utils.MusicUtil
import com.cymero.music.utils.Utils
import java.util.Collections

class SongsAdapter(
    private val callbackOptionSong: IClickListenerSongOption,
    private val context: Context,
    private var musicList: List<Song>,
    private val onItemClicked: (View, Song, List<Song>, Int) -> Unit,
    private val onDragCompleted: (List<Song>) -> Unit,
    private val onSongsSelected: (Song, Boolean) -> Unit // Callback to notify when songs are selected/deselected
) : RecyclerView.Adapter<SongsAdapter.MyHolder>(), RecyclerRowMoveCallBack.ItemTouchHelperContract {

    private var selectedIndex: Int = -1
    private var checkMultipleSelection: Boolean = false
    private val selectedSongs: MutableList<Song> = mutableListOf()
    private var itemTouchHelper: ItemTouchHelper? = null
    private val selectedItems: SparseBooleanArray = SparseBooleanArray()
    private var onItemLongClickListener: OnItemLongClickListener? = null

    /**
     * Copies newList into a new ArrayList, so later swaps in onRowMoved change only the adapter's
     * copy and not the caller's list.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newList: List<Song>) {
        musicList = ArrayList(newList)
        notifyDataSetChanged()
    }

    fun selectedItemsCount(): Int = selectedSongs.size
    /**
     * Leaves multi-selection mode and rebinds every row, so any selection background is reset to
     * transparent.
     */
    fun clearSelection() {
        selectedSongs.clear()
        checkMultipleSelection = false
        notifyDataSetChanged()
    }

    /**
     * Adds up the duration field of each song; for example, songs of 180000 and 240000 give
     * 420000. An empty list gives 0.
     */
    fun getTotalDuration(): Long {
        var duration: Long = 0
        for (song in musicList) {
            duration += song.duration
        }
        return duration
    }

    /**
     * Returns a snapshot, so callers cannot change the selection through the returned list.
     */
    fun getSelectSongs(): List<Song> {
        return selectedSongs.toList()
    }

    fun setTouchHelper(helper: ItemTouchHelper) {
        this.itemTouchHelper = helper
    }

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // Swapping exchanges the two rows, so moving row 2 to 3 puts the song from 3 at 2.
        // notifyItemMoved animates the change without rebinding, so the row listeners read the
        // holder's current position.
        Collections.swap(musicList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(viewHolder: RecyclerView.ViewHolder) {
        // Optional: Add visual feedback on selection
    }

    override fun onRowClear(viewHolder: RecyclerView.ViewHolder) {
        // Optional: Add visual feedback on clear
    }

    // Call this method when drag and drop is completed
    override fun onDragComplete(draggedItem: Song, position: Int) {
        // Sends the whole list in its current order, including every swap made during the drag,
        // whichever row was moved.
        onDragCompleted(musicList)
    }

    /**
     * Get selected items with their actual Song objects
     * @return List of currently selected Song objects
     */
    val selectedItemsWithSongs: List<Song>
        get() {
            // Directly get selected positions and map to songs
            for (i in 0 until selectedItems.size()) {
                val position = selectedItems.keyAt(i)
                // Positions that no longer fall inside musicList, for example after the list got
                // shorter, are skipped instead of throwing.
                if (position in 0 until musicList.size) {
                    selectedSongs.add(musicList[position])
                }
            }

            return selectedSongs
        }

    /**
     * With isChecked null the song's membership is flipped: a selected song is removed, an
     * unselected one is added. With an explicit value the song is set to that state, and an
     * already selected song is never added twice. The listener hears the final state, and then all
     * rows are redrawn.
     */
    fun toggleSelections(song: Song, isChecked: Boolean? = null) {
        val shouldSelect = isChecked ?: !selectedSongs.contains(song)

        if (shouldSelect) {
            if (!selectedSongs.contains(song)) {
                selectedSongs.add(song)
            }
        } else {
            selectedSongs.remove(song)
        }

        onSongsSelected(song, shouldSelect)

        notifyDataSetChanged()
    }

    private fun bindItem(holder: MyHolder, song: Song, position: Int) {
        holder.title.text = song.title
        holder.album.text = song.artist
        holder.duration.text = MusicUtil.formatDuration(song.duration)

        // Load image
        val artworkUri = MusicUtil.getSongArtworkUriBySongId(context, song.mediaId) ?: Uri.EMPTY.toString()
        MusicUtil.loadImage(context, holder.image, artworkUri)

        // The current media id is converted to a number and compared with this song's media id. A
        // null id, or no match, gives the plain style.
        val currentMediaId = PlayScreenFragment.currentMediaId
        currentMediaId?.let {
            val currentMediaNumber:Long? = Utils.extractMediaNumber(it)
            val mediaNumber = song.mediaId.toLong()

            if (currentMediaNumber == mediaNumber) {
                // The animation shows only while playback is running, but the cover tint and the
                // highlighted title show whenever this is the current song, even when paused.
                holder.musicAnim.isVisible = PlayScreenFragment.onIsPlayingState
                holder.coverColor.isVisible = true
                holder.title.setTextAppearance(context, R.style.HighlightStyle)
            } else {
                holder.musicAnim.isVisible = false
                holder.coverColor.isVisible = false
                holder.title.setTextAppearance(context, R.style.BodyLarge)
            }
        } ?: run {
            // If `currentMediaId` is null, treat it as no match
            holder.musicAnim.isVisible = false
            holder.coverColor.isVisible = false
            holder.title.setTextAppearance(context, R.style.BodyLarge)
        }

        // Root item click handling
        holder.itemView.setOnClickListener { view ->
            if (checkMultipleSelection) {
                toggleSelections(song)
            } else {
                // bindingAdapterPosition is read when the tap happens, so after a row has moved
                // without being rebound, the row's current index is reported.
                onItemClicked(view, song, musicList, holder.bindingAdapterPosition)
            }
        }

        // Long-click for multi-selection
        holder.itemView.setOnLongClickListener {
            // Only the first long press enters selection mode and resets the selection to this one
            // song. Later long presses do nothing until clearSelection. Returning true consumes
            // the event, so no normal click follows.
            if (!checkMultipleSelection) {
                checkMultipleSelection = true
                selectedSongs.clear()
                selectedSongs.add(song)
                onSongsSelected(song, true)
                onItemLongClickListener?.onItemLongClicked(holder.itemView, song, musicList, position)
                notifyDataSetChanged()
            }
            true
        }

        // Options button click
        holder.optionsButton.setOnClickListener { view ->
            showPopupMenu(view, holder.bindingAdapterPosition)
        }

        // Every row is bound with its drag handle hidden.
        holder.dragView.visibility = View.GONE
        // Runs on every bind, so a recycled holder gets the background for its new song and not
        // the one from before.
        toggleSelected(holder.itemView, position)
    }

    private fun showPopupMenu(view: View, position: Int) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.menu_song_list_item, popupMenu.menu)
        // The callback gets a mutable copy of the list and the position captured when the options
        // button was tapped.
        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
            callbackOptionSong.onOptionSelected(musicList.toMutableList(), position, musicList[position], menuItem.itemId)
            true
        }

        // Uses reflection to find the popup's internal helper field and call its
        // setForceShowIcon(true), so menu icons are drawn. If any step fails, the stack trace is
        // printed and the menu still opens without icons.
        try {
            val fields = popupMenu.javaClass.declaredFields
            for (field in fields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field.get(popupMenu)
                    val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                    val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.java)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        popupMenu.show()
    }


    /**
     * The theme preference picks the highlight colour for a selected row: the two dark themes
     * share one tint, and every other value, unknown ones included, uses the other tint. Rows that
     * are not selected become transparent.
     */
    private fun toggleSelected(item: View, holderPosition: Int) {
        val theme = Preferences().getTheme(context)
        if (selectedSongs.contains(musicList[holderPosition])) {
            when (theme) {
                "green_dark" -> {
                    item.setBackgroundColor(Color.parseColor("#1fffffff"))
                }

                "green_light" -> {
                    item.setBackgroundColor(Color.parseColor("#1f000000"))
                }

                "purple_light" -> {
                    item.setBackgroundColor(Color.parseColor("#1f000000"))
                }

                "purple_dark" -> {
                    item.setBackgroundColor(Color.parseColor("#1fffffff"))
                }

                else -> {
                    item.setBackgroundColor(Color.parseColor("#1f000000"))
                }
            }
        } else {
            item.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun getItemCount(): Int = musicList.size

    // Create a callback interface to handle long-click item selection events
    interface OnItemLongClickListener {
        /**
         * Receives the row view, the song, the full current list and the position captured at bind
         * time.
         */
        fun onItemLongClicked(view: View, song: Song, songList: List<Song>, position: Int)
    }

    // Add a setter for the long click listener in the adapter
    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        onItemLongClickListener = listener
    }

    /**
     * Returns the live list rather than a copy, so the drag callback sees each swap as it happens.
     */
    override fun getSongs(): List<Song> {
        return musicList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val binding = MusicViewBinding.inflate(LayoutInflater.from(context), parent, false)
        return MyHolder(binding)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val song = musicList[position]
        bindItem(holder, song, position)
    }

    /**
     * Holds the views from one inflated row binding, so binding can set them without looking each
     * one up again.
     */
    inner class MyHolder(binding: MusicViewBinding) : RecyclerView.ViewHolder(binding.root) {
        val title: MaterialTextView = binding.songNameMV
        val album: MaterialTextView = binding.songAlbumMV
        val image: ShapeableImageView = binding.imageMV
        val duration: TextView = binding.songDuration
        val root: LinearLayout = binding.root
        val optionsButton: AppCompatImageView = binding.optionsButton // Button for showing popup
        val dragView: AppCompatImageView = binding.dragView
        val musicAnim: LottieAnimationView = binding.musicAnim
        val coverColor: ShapeableImageView = binding.coverColor
    }

    /**
     * Removes the row from a mutable copy, because musicList is typed read-only. submitList then
     * replaces the list and redraws everything; for example, swiping away index 2 of 5 songs
     * leaves 4 rows, and the later ones move up one place.
     */
    override fun onItemDismiss(position: Int) {
        // Remove the item from the list
        val currentList = musicList.toMutableList()
        currentList.removeAt(position)

        // Use submitList to update the list
        submitList(currentList)
    }
}
