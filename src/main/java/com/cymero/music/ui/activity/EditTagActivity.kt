/*
 * Fills the edit fields from the song file's metadata, using the song's own title and artist when
 * the file has none. save parses the fields, runs updateAudioMetadata on the IO dispatcher, and
 * shows the result in the status line back on the main thread. The intent's song and its songPath
 * are both required.
 */
package com.cymero.music.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cymero.music.R
import com.cymero.music.data.local.SongsDatasource
import com.cymero.music.data.local.db.Song
import com.cymero.music.databinding.ActivityEditTagBinding
import com.cymero.music.extensions.getParcelable
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Track detail of the song under object_song_key: its tags as the file holds them, edited and
 * written back into the file and the song's row.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class EditTagActivity : Hilt_EditTagActivity() {

    @Inject
    lateinit var songsDatasource: SongsDatasource

    private lateinit var binding: ActivityEditTagBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditTagBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // finish returns Unit, so "return finish()" closes the activity and leaves onCreate in one
        // step.
        val song = intent.getParcelable<Song>("object_song_key") ?: return finish()
        val path = song.songPath ?: return finish()
        // These metadata reads run on the main thread during onCreate.
        with(songsDatasource) {
            binding.editTitle.setText(getTitleFromMetadata(path) ?: song.title)
            binding.editArtist.setText(getArtistFromMetadata(path) ?: song.artist)
            // A missing genre, year, track or disc shows as an empty field rather than the text
            // "null".
            binding.editGenre.setText(getGenreFromMetadata(path).orEmpty())
            binding.editYear.setText(getYearFromMetadata(path)?.toString().orEmpty())
            binding.editTrack.setText(getTrackNumberFromMetadata(path)?.toString().orEmpty())
            binding.editDisc.setText(getDiscNumberFromMetadata(path)?.toString().orEmpty())
        }
        // The path is captured once here, and every save writes to that same file.
        binding.saveButton.setOnClickListener { save(path) }
    }

    /**
     * Empty fields are left as they are.
     */
    private fun save(path: String) {
        // Blank text becomes null, so updateAudioMetadata gets null for that field.
        val title = binding.editTitle.text.toString().ifBlank { null }
        val artist = binding.editArtist.text.toString().ifBlank { null }
        val genre = binding.editGenre.text.toString().ifBlank { null }
        // Text that is not an integer becomes null: "12" gives 12, while "12a" or "" gives null.
        val year = binding.editYear.text.toString().toIntOrNull()
        val track = binding.editTrack.text.toString().toIntOrNull()
        val disc = binding.editDisc.text.toString().toIntOrNull()
        // If the activity is destroyed first, lifecycleScope is cancelled and the status line is
        // not updated.
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) {
                songsDatasource.updateAudioMetadata(this@EditTagActivity, path, title, artist, genre, year, track, disc)
            }
            // A true result shows R.string.saved; false shows R.string.save_failed.
            binding.statusText.setText(if (saved) R.string.saved else R.string.save_failed)
        }
    }
}
