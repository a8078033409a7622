/*
 * Checks the track detail screen from start to finish. It opens the screen from a row of the songs
 * list, edits the title, genre and year, and expects them to be saved both into the audio file's
 * tags and into the local song row. It then expects the list and a reopened editor to show the new
 * title. A second case spoils a file before saving and expects the screen to report the failure
 * while the file's bytes stay unchanged. A third case calls the song data source directly against
 * the media store for uri and path lookups, tag reads and a copied track.
 */
package com.cymero.music

import android.content.ContentUris
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import com.cymero.music.data.local.ContentResolverHelper
import com.cymero.music.data.repository.MusicRepository
import com.cymero.music.ui.activity.EditTagActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TagsTest : AppTest() {

    private fun openTrackDetail(position: Int): EditTagActivity {
        val songs = startAndListSongs()
        // The four indexed songs must be in the database before an option is chosen, so the
        // position and the listed song refer to a stored row.
        waitUntil { runBlocking { database().songDao().countSongs() } == 4 }
        songsFragment.onOptionSelected(songs, position, songs[position], R.id.action_track_detail)
        // Under Robolectric, starting an activity only records the intent. The test takes that
        // intent and builds the editor itself.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(EditTagActivity::class.java, intent).setup().get()
    }

    private fun EditTagActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun trackDetailShowsTheTagsAndSavesEditsIntoTheFileAndTheRow() {
        val editor = openTrackDetail(1)
        // Position 1 is bravo.mp3. These are its tags in the order of the listed fields: title,
        // artist, genre, year, track and disc.
        assertEquals(listOf("Bravo", "Amy", "Jazz", "2001", "3", "1"),
            listOf(R.id.editTitle, R.id.editArtist, R.id.editGenre, R.id.editYear, R.id.editTrack, R.id.editDisc)
                .map { editor.field(it).text.toString() })
        editor.field(R.id.editTitle).setText("Bravo Two")
        editor.field(R.id.editGenre).setText("Blues")
        editor.field(R.id.editYear).setText("1999")
        editor.findViewById<android.view.View>(R.id.saveButton).performClick()
        // The save reports its outcome through the status text, so the test waits until that text
        // is filled in before reading it.
        waitUntil { editor.findViewById<TextView>(R.id.statusText).text.isNotEmpty() }
        assertEquals("Saved", editor.findViewById<TextView>(R.id.statusText).text.toString())

        val tag = AudioFileIO.read(File(volume, "Music/bravo.mp3")).tag
        assertEquals(listOf("Bravo Two", "Blues", "1999"), listOf(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.GENRE), tag.getFirst(FieldKey.YEAR)))
        // single() also fails if the save left more than one row for this media id, not only if it
        // left none.
        val row = runBlocking { database().songDao().getSongByMediaId(songsFragment.songAdapter.songs[1].mediaId) }.single()
        assertEquals(listOf("Bravo Two", "Blues", "1999"), listOf(row.title, row.genre, row.year.toString()))

        // The media scanner reads the file again, so the list and the track detail follow.
        waitUntil { "Bravo Two" in shownTitles(4) }
        assertEquals(listOf("Alpha", "Bravo Two", "Charlie", "Delta"), shownTitles(4))
        // Building an activity from the editor's own intent opens the same track again, so the
        // editor now shows the tags as they were read after the save.
        val reopened = Robolectric.buildActivity(EditTagActivity::class.java, editor.intent).setup().get()
        assertEquals("Bravo Two", reopened.field(R.id.editTitle).text.toString())
    }

    @Test
    fun aFileThatCannotBeWrittenStaysAndTheScreenSaysSo() {
        val editor = openTrackDetail(0)
        val file = File(volume, "Music/alpha.mp3")
        // Overwriting the file after the editor has opened leaves bytes that are not a readable
        // audio file, so writing the tag must fail.
        file.writeBytes(ByteArray(64) { 7 })
        editor.field(R.id.editTitle).setText("Other")
        editor.findViewById<android.view.View>(R.id.saveButton).performClick()
        waitUntil { editor.findViewById<TextView>(R.id.statusText).text.isNotEmpty() }
        assertEquals("Save failed", editor.findViewById<TextView>(R.id.statusText).text.toString())
        // The file must still hold exactly the bytes written above, so a failed save leaves
        // nothing partly written.
        assertArrayEquals(ByteArray(64) { 7 }, file.readBytes())
    }

    @Test
    fun mediaStoreAndMetadataCallsReadAndWriteTheTracks() = runBlocking {
        start()
        val datasource = songsFragment.songDataSource
        val path = File(volume, "Music/bravo.mp3").absolutePath
        // start() indexes bravo.mp3, so a null uri here would itself be a failure.
        val uri = datasource.getAudioUri(context, path)!!
        assertEquals(path, datasource.getPathFromUri(context, uri))
        // An unknown path and an id with no row both give null rather than throwing.
        assertNull(datasource.getAudioUri(context, "/nowhere.mp3"))
        assertNull(datasource.getPathFromUri(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 99)))

        assertEquals(listOf("Bravo", "Amy", "Jazz"), listOf(datasource.getTitleFromMetadata(path), datasource.getArtistFromMetadata(path), datasource.getGenreFromMetadata(path)))
        assertEquals(listOf(2001, 3, 1), listOf(datasource.getYearFromMetadata(path), datasource.getTrackNumberFromMetadata(path), datasource.getDiscNumberFromMetadata(path)))
        assertNull(datasource.getTitleFromMetadata("/nowhere.mp3"))

        // The result is the new row's id. The title and artist given here are checked against the
        // media store rows further down.
        val id = datasource.createAndUpdateFile(context, uri, "Copy", "Cher", "Best", "Pop", "1999", "1", "2")!!
        val copy = datasource.getPathFromUri(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))!!
        // The copy holds the same bytes as bravo.mp3. Its new title and artist are checked in the
        // media store rows instead.
        assertArrayEquals(File(path).readBytes(), File(copy).readBytes())
        // Reads the store through the repository, dropping nulls. The copy's title sorts among the
        // four indexed ones.
        val items = MusicRepository(ContentResolverHelper(context)).getAudioData().filterNotNull()
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Copy", "Delta"), items.map { it.title })
        assertEquals("Cher", items.single { it.id == id }.artist)
    }
}
