// Stands in for the device's media store (authority "media"), which Robolectric does not have.
// It indexes the audio files under one folder, treated as the storage volume's root, into SQLite,
// reading their tags with jaudiotagger (a file's date added is its last-modified time), and answers
// the media store calls the app makes.
package com.cymero.music.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaStoreStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private var root: File? = null
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(MediaStore.AUTHORITY, "external/audio/media", MEDIA)
        addURI(MediaStore.AUTHORITY, "external/audio/media/#", MEDIA_ID)
        addURI(MediaStore.AUTHORITY, "external/audio/artists", ARTISTS)
        addURI(MediaStore.AUTHORITY, "external/audio/albums", ALBUMS)
        addURI(MediaStore.AUTHORITY, "external/audio/genres", GENRES)
        addURI(MediaStore.AUTHORITY, "external/audio/genres/#/members", GENRE_MEMBERS)
        addURI(MediaStore.AUTHORITY, "external/audio/albumart/#", ALBUM_ART)
    }

    override fun onCreate(): Boolean {
        // This stub's database lives only in memory, so its rows last only as long as this
        // provider instance, whereas the device's media store keeps them across runs.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                "title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, " +
                "date_added INTEGER, is_music INTEGER, relative_path TEXT, mime_type TEXT, genre TEXT, " +
                "genre_id INTEGER, year INTEGER, track INTEGER, disc_number TEXT, art TEXT)"
        )
        db.execSQL("CREATE TABLE names (kind TEXT, name TEXT, PRIMARY KEY (kind, name))")
        return true
    }

    /**
     * Indexes every audio file under the folder, which stands for the volume's root.
     */
    fun scan(folder: File) {
        Logger.getLogger("org.jaudiotagger").level = Level.WARNING
        root = folder
        folder.walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            .sortedBy { it.path }
            .forEach { insertFile(it, ContentValues()) }
    }

    /**
     * A row for the file from its tags; values given override them.
     */
    private fun insertFile(file: File, given: ContentValues): Long {
        val values = ContentValues()
        val tags = runCatching { AudioFileIO.read(file) }.getOrNull()
        val tag = tags?.tag
        fun tagOf(key: FieldKey) = runCatching { tag?.getFirst(key) }.getOrNull()?.takeIf { it.isNotBlank() }
        values.put("title", tagOf(FieldKey.TITLE) ?: file.nameWithoutExtension)
        values.put("artist", tagOf(FieldKey.ARTIST) ?: UNKNOWN)
        values.put("album", tagOf(FieldKey.ALBUM) ?: file.parentFile?.name ?: UNKNOWN)
        tagOf(FieldKey.GENRE)?.let { values.put("genre", it) }
        tagOf(FieldKey.YEAR)?.toIntOrNull()?.let { values.put("year", it) }
        tagOf(FieldKey.TRACK)?.toIntOrNull()?.let { values.put("track", it) }
        tagOf(FieldKey.DISC_NO)?.let { values.put("disc_number", it) }
        values.put("duration", ((tags?.audioHeader?.preciseTrackLength ?: 0.0) * 1000).toLong())
        tag?.firstArtwork?.binaryData?.let { art ->
            val artFile = File(context!!.cacheDir, "art_${file.absolutePath.hashCode()}")
            artFile.writeBytes(art)
            values.put("art", artFile.path)
        }
        values.put("mime_type", if (file.extension.lowercase() == "mp3") "audio/mpeg" else "audio/*")
        values.put("date_added", file.lastModified() / 1000)
        values.putAll(given)
        values.put("_data", file.absolutePath)
        values.put("_display_name", file.name)
        val folder = file.parentFile!!.relativeTo(root ?: file.parentFile!!).path
        values.put("relative_path", if (folder.isEmpty()) "" else "$folder/")
        values.put("is_music", if (NOT_MUSIC_FOLDERS.any { "/$it/" in "/$folder/".lowercase() } ||
            values.getAsBoolean("is_music") == false) 0 else 1)
        values.put("artist_id", idOf("artist", values.getAsString("artist")))
        values.put("album_id", idOf("album", values.getAsString("album")))
        values.getAsString("genre")?.let { values.put("genre_id", idOf("genre", it)) }
        val id = db.insert("audio", null, values)
        shareWithFramework(id, file, values)
        return id
    }

    /**
     * Hands the file's tags to Robolectric's metadata retriever and its length to its player, as
     * the device's framework would read them from the file.
     */
    private fun shareWithFramework(id: Long, file: File, values: ContentValues) {
        val path = file.absolutePath
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_TITLE to "title",
            MediaMetadataRetriever.METADATA_KEY_ARTIST to "artist",
            MediaMetadataRetriever.METADATA_KEY_ALBUM to "album",
            MediaMetadataRetriever.METADATA_KEY_GENRE to "genre",
            MediaMetadataRetriever.METADATA_KEY_YEAR to "year",
            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER to "track",
            MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER to "disc_number",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "duration"
        ).forEach { (key, column) ->
            values.getAsString(column)?.let { ShadowMediaMetadataRetriever.addMetadata(path, key, it) }
        }
        ShadowMediaPlayer.addMediaInfo(playerSource(id), ShadowMediaPlayer.MediaInfo(values.getAsLong("duration").toInt(), 0))
    }

    /** The row's uri as Robolectric's player keys what it knows of a track. */
    private fun playerSource(id: Long) =
        DataSource.toDataSource(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))

    /**
     * The media scanner's part: reads the file's tags again into its row, under the same id and
     * date added, and notifies the row's uri. Null when the file has no row.
     */
    fun rescan(file: File): Uri? {
        val kept = db.rawQuery("SELECT _id, date_added FROM audio WHERE _data = ?", arrayOf(file.absolutePath)).use {
            if (!it.moveToFirst()) return null
            ContentValues().apply {
                put("_id", it.getLong(0))
                put("date_added", it.getLong(1))
            }
        }
        db.delete("audio", "_id = ?", arrayOf(kept.getAsString("_id")))
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insertFile(file, kept))
        context!!.contentResolver.notifyChange(uri, null)
        return uri
    }

    /** Artists, albums and genres get one id per name, as the media store keys them. */
    private fun idOf(kind: String, name: String): Long {
        db.insertWithOnConflict("names", null, ContentValues().apply {
            put("kind", kind)
            put("name", name)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        return db.rawQuery("SELECT rowid FROM names WHERE kind = ? AND name = ?", arrayOf(kind, name))
            .use { it.moveToFirst(); it.getLong(0) }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val builder = SQLiteQueryBuilder()
        val args = selectionArgs?.toMutableList() ?: mutableListOf()
        when (matcher.match(uri)) {
            MEDIA -> builder.tables = "audio"
            MEDIA_ID -> {
                builder.tables = "audio"
                builder.appendWhere("_id = ${ContentUris.parseId(uri)}")
            }
            ARTISTS -> builder.tables = "(SELECT artist_id AS _id, artist FROM audio GROUP BY artist_id)"
            ALBUMS -> builder.tables =
                "(SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs FROM audio GROUP BY album_id)"
            GENRES -> builder.tables =
                "(SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id)"
            GENRE_MEMBERS -> {
                builder.tables = "(SELECT *, _id AS audio_id FROM audio)"
                builder.appendWhere("genre_id = ${uri.pathSegments[3].toLong()}")
            }
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
        val cursor = builder.query(db, projection, selection, args.toTypedArray(), null, null, sortOrder)
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    /**
     * A new audio row, as an app's own file: its file is made beside the indexed ones, empty until
     * the app writes it through openFile.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(matcher.match(uri) == MEDIA) { "Cannot insert into $uri" }
        val folder = root ?: context!!.filesDir
        val name = values?.getAsString(MediaStore.Audio.Media.DISPLAY_NAME) ?: "audio.mp3"
        // The new file always goes straight into the root folder, or the files directory, whatever
        // RELATIVE_PATH the values give. The device's media store instead places the file under
        // that relative path.
        var file = File(folder, name)
        var copy = 1
        while (file.exists()) file = File(folder, "${File(name).nameWithoutExtension} (${copy++}).${File(name).extension}")
        file.createNewFile()
        val id = insertFile(file, values ?: ContentValues())
        val itemUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        context!!.contentResolver.notifyChange(itemUri, null)
        return itemUri
    }

    /**
     * Deletes the rows and their files, as the media store does.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = when (matcher.match(uri)) {
            MEDIA -> (selection ?: "1") to selectionArgs
            MEDIA_ID -> "_id = ?" to arrayOf(ContentUris.parseId(uri).toString())
            else -> throw IllegalArgumentException("Cannot delete $uri")
        }
        val rows = db.query("audio", arrayOf("_id", "_data"), where, args, null, null, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList() }
        val count = db.delete("audio", where, args)
        rows.forEach { (id, path) ->
            File(path).delete()
            // The player can no longer open the track, as on the device.
            ShadowMediaPlayer.addException(playerSource(id), FileNotFoundException(path))
        }
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Every update throws in this stub, while the device's media store lets an app update the
        // rows of its own files.
        throw UnsupportedOperationException("The app does not update media rows")
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        MEDIA_ID -> db.rawQuery("SELECT mime_type FROM audio WHERE _id = ?", arrayOf(ContentUris.parseId(uri).toString()))
            .use { if (it.moveToFirst()) it.getString(0) else null }
        else -> null
    }

    /**
     * A track's file, or an album's embedded cover.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri).toString()
        val path = when (matcher.match(uri)) {
            MEDIA_ID -> db.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(id))
            ALBUM_ART -> db.rawQuery("SELECT art FROM audio WHERE album_id = ? AND art IS NOT NULL", arrayOf(id))
            else -> throw FileNotFoundException(uri.toString())
        }.use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        private const val MEDIA = 1
        private const val MEDIA_ID = 2
        private const val ARTISTS = 3
        private const val ALBUMS = 4
        private const val GENRES = 5
        private const val GENRE_MEMBERS = 6
        private const val ALBUM_ART = 7
        private const val UNKNOWN = "<unknown>"
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "flac", "ogg", "wav")
        private val NOT_MUSIC_FOLDERS = listOf("ringtones", "notifications", "alarms")
    }
}
