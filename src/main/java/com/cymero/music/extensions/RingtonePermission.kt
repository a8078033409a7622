package com.cymero.music.extensions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cymero.music.data.local.db.Song

const val RINGTONE_PERMISSION_REQUEST_CODE = 1020

/**
 * Sets the song as the default ringtone when the app may write system settings; otherwise asks
 * for that permission, and the answer comes to handleRingtonePermissionResult.
 */
@Suppress("DEPRECATION")
fun requestPermissionsForRingtone(fragment: Fragment, song: Song) {
    val context = fragment.requireContext()
    if (Settings.System.canWrite(context)) {
        setAsRingtone(context, song)
    } else {
        fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_SETTINGS), RINGTONE_PERMISSION_REQUEST_CODE)
    }
}

/**
 * With the permission the song becomes the ringtone; without it the system screen that grants it
 * opens.
 */
fun handleRingtonePermissionResult(fragment: Fragment, requestCode: Int, grantResults: IntArray, song: Song) {
    if (requestCode != RINGTONE_PERMISSION_REQUEST_CODE) return
    val context = fragment.requireContext()
    val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    if (granted || Settings.System.canWrite(context)) {
        setAsRingtone(context, song)
    } else {
        fragment.startActivity(
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
        )
    }
}

private fun setAsRingtone(context: Context, song: Song) {
    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, song.mediaUri)
    Toast.makeText(context, "${song.title} set as ringtone", Toast.LENGTH_SHORT).show()
}
