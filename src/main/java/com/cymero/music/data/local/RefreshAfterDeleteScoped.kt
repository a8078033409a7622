/*
 * Sets the shared resetViewpager flag on PlayScreenFragment, then posts true to updatedDeleteData
 * for observers.
 */
package com.cymero.music.data.local

import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.viewmodel.SharedViewModel

internal suspend fun SharedViewModel.refreshAfterDeleteScoped() {
    PlayScreenFragment.resetViewpager = true
    updatedDeleteData.postValue(true)
}
