/*
 * Flags the play screen's view pager for reset and posts true to updatedDeleteData observers.
 */
package com.cymero.music.data.local

import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.viewmodel.SharedViewModel

internal suspend fun SharedViewModel.refreshAfterDelete() {
    PlayScreenFragment.resetViewpager = true
    updatedDeleteData.postValue(true)
}
