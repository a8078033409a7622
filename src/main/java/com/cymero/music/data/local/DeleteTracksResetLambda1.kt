package com.cymero.music.data.local

import com.cymero.music.ui.fragments.player.PlayScreenFragment
import com.cymero.music.viewmodel.SharedViewModel

/**
 * Sets the flag before posting, so observers reacting to the update already see it.
 */
@JvmName("deleteTracksResetLambda1")
internal suspend fun SharedViewModel.deleteTracksResetLambda1() {
    val shared = PlayScreenFragment
    shared.resetViewpager = true
    updatedDeleteData.postValue(true)
}
