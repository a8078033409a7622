/*
 * Wraps one private SharedPreferences file. Sort and flag settings are delegated properties that
 * read the file on each get and write it on each set, so nothing is cached in this object. The
 * playing queue is a Parcel turned into Base64 text, and position indexes into it; removeFromQueue
 * rewrites both together. Excluded folders are a string set, read back as a sorted list.
 */
package com.cymero.music.preferences

import android.content.Context
import android.os.Parcel
import android.util.Base64
import androidx.core.content.edit
import com.cymero.music.data.local.db.Song
import com.cymero.music.utils.SortBy
import com.cymero.music.utils.SortOrder
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.parcelize.parcelableCreator

/**
 * The app's saved settings: sort preferences of each list, library refresh flags, excluded
 * folders and the playing queue with its position.
 */
@Singleton
class SharedPrefs @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each get reads the stored enum name, and each set writes it with edit, which applies in
     * memory at once. A later read on the same file therefore sees the new value.
     */
    var sortOrder by enumPref("sort_order", SortOrder.ASCENDING)
    var sortBy by enumPref("sort_by", SortBy.TITLE)
    var sortOrderAlbum by enumPref("sort_order_album", SortOrder.ASCENDING)
    var sortByAlbum by enumPref("sort_by_album", SortBy.TITLE)
    var sortOrderArtist by enumPref("sort_order_artist", SortOrder.ASCENDING)
    var sortByArtist by enumPref("sort_by_artist", SortBy.TITLE)
    var sortOrderGenres by enumPref("sort_order_genres", SortOrder.ASCENDING)
    var sortByGenres by enumPref("sort_by_genres", SortBy.TITLE)

    /**
     * Both read false until first written.
     */
    var isNewFilesIncoming by booleanPref("is_new_files_incoming")
    var isRefresh by booleanPref("is_refresh")

    /**
     * A stored set has no order, so sorting gives callers a stable list. The !! leans on the
     * non-null default passed to getStringSet.
     */
    val excludedFolders: List<String>
        get() = prefs.getStringSet("excluded_folders", emptySet())!!.sorted()

    /**
     * The queue is kept as its parcel bytes, so every field of each song comes back.
     */
    var playingQueue: List<Song>
        get() {
            // With no stored queue the getter returns an empty list without touching a Parcel.
            val encoded = prefs.getString("playing_queue", null) ?: return emptyList()
            // Text that is not valid Base64 makes decode throw IllegalArgumentException.
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            val parcel = Parcel.obtain()
            return try {
                parcel.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // to 0 before the list can be read.
                parcel.setDataPosition(0)
                parcel.createTypedArrayList(parcelableCreator<Song>()) ?: emptyList()
            } finally {
                // Recycling in finally returns the pooled Parcel even when reading throws.
                parcel.recycle()
            }
        }
        set(value) {
            val parcel = Parcel.obtain()
            try {
                // writeTypedList writes the count and then each song, the layout the getter reads
                // back with Song's creator.
                parcel.writeTypedList(value)
                prefs.edit { putString("playing_queue", Base64.encodeToString(parcel.marshall(), Base64.DEFAULT)) }
            } finally {
                parcel.recycle()
            }
        }
    var position: Int
        get() = prefs.getInt("position", 0)
        set(value) = prefs.edit { putInt("position", value) }

    /**
     * Takes the songs out of the queue, keeping the position on the same song where it is still
     * there.
     */
    fun removeFromQueue(mediaIds: Collection<String>) {
        val queue = playingQueue
        // getOrNull gives null when the stored position is past the end of the queue.
        val current = queue.getOrNull(position)
        val remaining = queue.filterNot { it.mediaId in mediaIds }
        playingQueue = remaining
        // Queue [a, b, c] at position 2 (c): removing a leaves [b, c], and c is now at 1. If the
        // current song was removed, or was null, indexOf gives -1 and the position falls back to
        // 0.
        position = remaining.indexOf(current).coerceAtLeast(0)
    }

    fun saveSortOrder(sortOrder: SortOrder) {
        this.sortOrder = sortOrder
    }

    fun saveSortBy(sortBy: SortBy) {
        this.sortBy = sortBy
    }

    fun addExcludedFolder(folder: String) {
        // Reads, changes and writes back a new set; adding a folder already present, or removing
        // one that is absent, leaves the stored set unchanged.
        prefs.edit { putStringSet("excluded_folders", excludedFolders.toSet() + folder) }
    }

    fun removeExcludedFolder(folder: String) {
        prefs.edit { putStringSet("excluded_folders", excludedFolders.toSet() - folder) }
    }

    /** An enum kept by its name; a missing or unknown name reads as the default. */
    private fun <T : Enum<T>> enumPref(key: String, default: T) = object : ReadWriteProperty<Any, T> {
        // The stored name is matched against the enum's constants. A name no longer among them
        // falls back to the default, where valueOf would throw.
        override fun getValue(thisRef: Any, property: KProperty<*>): T =
            prefs.getString(key, null)?.let { name -> default.declaringJavaClass.enumConstants.firstOrNull { it.name == name } } ?: default

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit { putString(key, value.name) }
    }

    private fun booleanPref(key: String) = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = prefs.getBoolean(key, false)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = prefs.edit { putBoolean(key, value) }
    }

    companion object {
        const val PREFS_NAME = "music_prefs"
    }
}
