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
import kotlinx.parcelize.parcelableCreator

/**
 * The app's saved settings: sort preferences of each list, library refresh flags, excluded
 * folders and the playing queue with its position.
 */
@Singleton
class SharedPrefs @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var sortOrder: SortOrder
        get() = readEnum("sort_order", SortOrder.ASCENDING)
        set(value) = prefs.edit { putString("sort_order", value.name) }
    var sortBy: SortBy
        get() = readEnum("sort_by", SortBy.TITLE)
        set(value) = prefs.edit { putString("sort_by", value.name) }
    var sortOrderAlbum: SortOrder
        get() = readEnum("sort_order_album", SortOrder.ASCENDING)
        set(value) = prefs.edit { putString("sort_order_album", value.name) }
    var sortByAlbum: SortBy
        get() = readEnum("sort_by_album", SortBy.TITLE)
        set(value) = prefs.edit { putString("sort_by_album", value.name) }
    var sortOrderArtist: SortOrder
        get() = readEnum("sort_order_artist", SortOrder.ASCENDING)
        set(value) = prefs.edit { putString("sort_order_artist", value.name) }
    var sortByArtist: SortBy
        get() = readEnum("sort_by_artist", SortBy.TITLE)
        set(value) = prefs.edit { putString("sort_by_artist", value.name) }
    var sortOrderGenres: SortOrder
        get() = readEnum("sort_order_genres", SortOrder.ASCENDING)
        set(value) = prefs.edit { putString("sort_order_genres", value.name) }
    var sortByGenres: SortBy
        get() = readEnum("sort_by_genres", SortBy.TITLE)
        set(value) = prefs.edit { putString("sort_by_genres", value.name) }

    var isNewFilesIncoming: Boolean
        get() = prefs.getBoolean("is_new_files_incoming", false)
        set(value) = prefs.edit { putBoolean("is_new_files_incoming", value) }
    var isRefresh: Boolean
        get() = prefs.getBoolean("is_refresh", false)
        set(value) = prefs.edit { putBoolean("is_refresh", value) }

    val excludedFolders: List<String>
        get() = prefs.getStringSet("excluded_folders", emptySet())!!.sorted()

    /**
     * The queue is kept as its parcel bytes, so every field of each song comes back.
     */
    var playingQueue: List<Song>
        get() {
            val encoded = prefs.getString("playing_queue", null) ?: return emptyList()
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            val parcel = Parcel.obtain()
            return try {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                parcel.createTypedArrayList(parcelableCreator<Song>()) ?: emptyList()
            } finally {
                parcel.recycle()
            }
        }
        set(value) {
            val parcel = Parcel.obtain()
            try {
                parcel.writeTypedList(value)
                prefs.edit { putString("playing_queue", Base64.encodeToString(parcel.marshall(), Base64.DEFAULT)) }
            } finally {
                parcel.recycle()
            }
        }
    var position: Int
        get() = prefs.getInt("position", 0)
        set(value) = prefs.edit { putInt("position", value) }

    fun saveSortOrder(sortOrder: SortOrder) {
        this.sortOrder = sortOrder
    }

    fun saveSortBy(sortBy: SortBy) {
        this.sortBy = sortBy
    }

    fun addExcludedFolder(folder: String) {
        prefs.edit { putStringSet("excluded_folders", excludedFolders.toSet() + folder) }
    }

    fun removeExcludedFolder(folder: String) {
        prefs.edit { putStringSet("excluded_folders", excludedFolders.toSet() - folder) }
    }

    private inline fun <reified T : Enum<T>> readEnum(key: String, default: T): T =
        prefs.getString(key, null)?.let { name -> enumValues<T>().firstOrNull { it.name == name } } ?: default

    companion object {
        const val PREFS_NAME = "music_prefs"
    }
}
