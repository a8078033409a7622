package com.cymero.music.data.repository

import com.cymero.music.data.local.ContentResolverHelper
import com.cymero.music.data.local.models.AudioItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Callers must filter null entries out of the returned list, since the helper's result is passed
 * through unchanged.
 */
class MusicRepository(private val contentResolverHelper: ContentResolverHelper) {

    // A suspend function to get the audio data from the ContentResolverHelper
    suspend fun getAudioData(): List<AudioItem?> {
        // Switch the context to the IO dispatcher to perform blocking I/O operations
        return withContext(Dispatchers.IO) {
            // Return the result of invoking the getAudioData() function from the ContentResolverHelper
            contentResolverHelper.getAudioData()
        }
    }


}
