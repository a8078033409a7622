package com.cymero.music.ui.fragments.queue.util;

import androidx.recyclerview.widget.RecyclerView;

import com.cymero.music.data.local.db.Song;

import java.util.List;

/**
 * Drag and swipe of song rows.
 */
public class RecyclerRowMoveCallBack {

    /**
     * What a list adapter does when its rows are dragged, dropped or swiped away.
     */
    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(RecyclerView.ViewHolder viewHolder);

        void onRowClear(RecyclerView.ViewHolder viewHolder);

        void onDragComplete(Song draggedItem, int position);

        List<Song> getSongs();

        void onItemDismiss(int position);
    }
}
