// Stands in for the device that starts the app: runs its launcher activity under Robolectric with
// the stub media store filled from the folder given as -Dmusic.dir, prints the texts the screen
// shows and saves a PNG of it (-Dmusic.png, target/screen.png by default).
package com.cymero.music.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cymero.music.ui.activity.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {

    @Test
    fun start() {
        val folder = File(System.getProperty("music.dir") ?: error("Give the music folder: -Dmusic.dir=<folder>"))
        val activity = startApp(folder).get()
        val decor = activity.window.decorView
        waitUntil { screenTexts(decor).size > 4 }
        screenTexts(decor).forEach { println(it) }
        val png = File(System.getProperty("music.png") ?: "target/screen.png")
        saveScreen(decor, png)
        println("Screen saved to ${png.absolutePath}")
    }

    companion object {
        /**
         * Makes the folder the storage volume, registers the media store, indexes the folder and
         * starts the launcher activity.
         */
        fun startApp(folder: File): ActivityController<MainActivity> {
            ShadowEnvironment.setExternalStorageDirectory(folder.toPath())
            ShadowEnvironment.addExternalDir(folder.path)
            Robolectric.buildContentProvider(MediaStoreStub::class.java).create("media").get().scan(folder)
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        /**
         * Runs the main looper and waits, up to ten seconds, for the app's background work.
         */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (condition() || System.currentTimeMillis() > end) return
                Thread.sleep(20)
            }
        }

        /** The texts of the shown text views, in layout order. */
        fun screenTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun saveScreen(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
