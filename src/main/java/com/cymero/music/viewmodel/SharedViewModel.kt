package com.cymero.music.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cymero.music.preferences.SharedPrefs
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Activity-scoped state shared by the screens: the result of a delete.
 */
@HiltViewModel
class SharedViewModel @Inject constructor(private val sharedPrefs: SharedPrefs) : ViewModel() {

    /** Posted true when tracks were deleted; cleared to null once handled. */
    val updatedDeleteData = MutableLiveData<Boolean?>()

    /**
     * Takes the deleted media ids out of the saved queue.
     */
    fun removeMediaItemsByIds(mediaIds: List<String>) = sharedPrefs.removeFromQueue(mediaIds)
}
