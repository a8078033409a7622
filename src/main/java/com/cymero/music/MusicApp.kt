/*
 * The app's Application class, marked so Hilt builds its dependency graph.
 */
package com.cymero.music

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class MusicApp : Hilt_MusicApp()
