/*
 * After a deletion, posts a refresh flag and raises the library and play-screen reset flags. It
 * also records the deleted media size.
 */
package com.cymero.music.data.local

import com.cymero.music.ui.fragments.library.LibraryFragment
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.viewmodel.SharedViewModel

suspend fun updateDataAfterDelete(sharedViewModel: SharedViewModel,mediaSize : String) {
     // postValue allows calls from a background thread.
     sharedViewModel.updatedDeleteData.postValue(true)
    LibraryFragment.checkNewFilesIncomingOrChange = true
    DELETE_REQUEST_SONGS_SIZE = mediaSize
    PlayScreenFragment.resetViewpager = true


}
