/*
 * Inflates the main layout, asks for the audio read permission while it isn't granted, and, when
 * the user approves a media store delete request, hands the removal of the deleted songs to
 * updateDataAfterDelete with this activity's SharedViewModel.
 */
package com.cymero.music.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cymero.music.R
import com.cymero.music.data.local.DELETE_REQUEST_CODE
import com.cymero.music.data.local.DELETE_REQUEST_SONGS_SIZE
import com.cymero.music.data.local.updateDataAfterDelete
import com.cymero.music.viewmodel.SharedViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Hosts the app's screens through the nav graph, which starts at the Library screen.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Created through viewModels(), so this instance lives as long as the activity and survives
     * configuration changes.
     */
    private val sharedViewModel: SharedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Asked again on every create while the permission is still missing; the answer comes back
        // tagged with READ_AUDIO_REQUEST_CODE.
        if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_AUDIO), READ_AUDIO_REQUEST_CODE)
        }
    }

    /**
     * The user's answer to the media store's delete request.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled request, or any other request code, leaves the data as it is; the update
        // runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        if (requestCode == DELETE_REQUEST_CODE && resultCode == RESULT_OK) {
            lifecycleScope.launch { updateDataAfterDelete(sharedViewModel, DELETE_REQUEST_SONGS_SIZE) }
        }
    }

    companion object {
        const val READ_AUDIO_REQUEST_CODE = 1030
    }
}
