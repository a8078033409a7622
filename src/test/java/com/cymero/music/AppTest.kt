/*
 * Gives each test class a running app on a fresh temporary folder. start writes tagged silent MP3s
 * under a folder laid out like device storage, launches MainActivity through AppLauncher and keeps
 * its controller. The getters then reach into the fragment tree for the library, songs and genres
 * screens and the songs screen's SharedPrefs, so every helper that reads the activity needs start
 * to have run first. Player and library flags are reset before each test, and shownTitles and
 * waitUntil let a test wait for the list to settle before it reads rows.
 */
package com.cymero.music

import android.content.Context
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.cymero.music.data.local.db.MusicDatabase
import com.cymero.music.data.local.db.Song
import com.cymero.music.preferences.SharedPrefs
import com.cymero.music.stubs.AppLauncher
import com.cymero.music.ui.activity.MainActivity
import com.cymero.music.ui.exo_player.PlayerService
import com.cymero.music.ui.fragments.library.LibraryFragment
import com.cymero.music.ui.fragments.library.genres.GenresFragment
import com.cymero.music.ui.fragments.library.songs.SongsFragment
import com.cymero.music.ui.fragments.player.PlayScreenFragment
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Starts the app as the launcher does, on tagged MP3 files under a folder laid out like the
 * device's storage volume.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {

    /**
     * path is relative to the volume folder; daysOld moves the file's modified time back that many
     * days.
     */
    data class Track(val path: String, val title: String, val artist: String, val album: String, val genre: String, val seconds: Int, val daysOld: Int = 0)

    /**
     * Each test gets its own folder, so files written by one test never show up in another.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy because the rule creates the folder only when the test runs; reading tmp.root while the
     * class is being built would throw.
     */
    val volume: File by lazy { File(tmp.root, "storage/emulated/0") }

    /**
     * These flags live outside the activity and survive from test to test in one process, so each
     * test starts them from the same values.
     */
    @Before
    fun resetPlayerState() {
        PlayScreenFragment.currentMediaId = null
        PlayScreenFragment.onIsPlayingState = false
        PlayerService.listOfSongsToDelete = mutableListOf()
        LibraryFragment.checkNewFilesIncomingOrChange = false
    }

    fun start(tracks: List<Track> = LIBRARY): MainActivity {
        tracks.forEach { writeMp3(File(volume, it.path), it) }
        // Made after the writes so that an empty track list still leaves a volume folder to launch
        // on.
        volume.mkdirs()
        controller = AppLauncher.startApp(volume)
        return activity
    }

    /** Starts the app on the library and returns the songs the list shows, in their order. */
    fun startAndListSongs(): MutableList<Song> {
        start()
        // Four rows, because the ringtone in LIBRARY is not shown in the songs list.
        shownTitles(4)
        return songsFragment.songAdapter.songs.toMutableList()
    }

    fun waitUntil(condition: () -> Boolean) = AppLauncher.waitUntil(condition)

    fun screenTexts(): List<String> = AppLauncher.screenTexts(activity.window.decorView)

    val library: LibraryFragment
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.filterIsInstance<LibraryFragment>().first()
    val songsFragment: SongsFragment
        get() = library.childFragmentManager.fragments.filterIsInstance<SongsFragment>().first()
    val genresFragment: GenresFragment
        get() = library.childFragmentManager.fragments.filterIsInstance<GenresFragment>().first()
    /**
     * The songs fragment's own instance, so tests read and write the prefs the app is using.
     */
    val prefs: SharedPrefs get() = songsFragment.sharedPrefs

    /** The app's Room database, opened a second time to read what the app wrote. */
    fun database(): MusicDatabase = Room.databaseBuilder(context, MusicDatabase::class.java, "music.db").allowMainThreadQueries().build()

    /** The shown rows' titles, waiting until the list shows the expected number of rows. */
    fun shownTitles(rows: Int): List<String> {
        // childCount counts rows laid out in the RecyclerView, not adapter items, so the wait also
        // covers layout having run.
        waitUntil { songsFragment.view?.findViewById<RecyclerView>(R.id.musicRV)?.childCount == rows }
        val rv = songsFragment.requireView().findViewById<RecyclerView>(R.id.musicRV)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.songNameMV).text.toString() }
    }

    companion object {
        val LIBRARY = listOf(
            Track("Music/alpha.mp3", "Alpha", "Zed", "First", "Rock", 61, daysOld = 3),
            Track("Music/bravo.mp3", "Bravo", "Amy", "Second", "Jazz", 30, daysOld = 2),
            Track("Music/charlie.mp3", "Charlie", "Mid", "First", "Rock", 125, daysOld = 1),
            Track("Music/Sub/delta.mp3", "Delta", "Amy", "Third", "Pop", 12, daysOld = 40),
            Track("Ringtones/ring.mp3", "Ring", "Phone", "Tones", "Ringer", 3)
        )

        /** Silent MPEG-1 layer III frames of the track's length, tagged with jaudiotagger. */
        fun writeMp3(file: File, track: Track) {
            file.parentFile.mkdirs()
            // Rounds seconds times 44100 up to whole 1152-sample frames and adds one: for 61
            // seconds, (2,690,100 + 1151) / 1152 is 2336, so 2337 frames are written.
            val frames = (track.seconds * 44100 + 1151) / 1152 + 1
            val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte() }
            file.outputStream().use { out -> repeat(frames) { out.write(frame) } }
            val audio = AudioFileIO.read(file)
            audio.tagOrCreateAndSetDefault.apply {
                setField(FieldKey.TITLE, track.title)
                setField(FieldKey.ARTIST, track.artist)
                setField(FieldKey.ALBUM, track.album)
                setField(FieldKey.GENRE, track.genre)
                setField(FieldKey.YEAR, "2001")
                setField(FieldKey.TRACK, "3")
                setField(FieldKey.DISC_NO, "1")
            }
            audio.commit()
            // The Long literal keeps the product from overflowing Int: 40 days is 3,456,000,000
            // ms, more than an Int holds.
            file.setLastModified(System.currentTimeMillis() - track.daysOld * 86_400_000L)
        }
    }
}
