package com.cymero.music.utils

import android.provider.MediaStore

enum class SortBy { TITLE, ARTIST, ALBUM, DATE, DURATION }

enum class SortOrder { ASCENDING, DESCENDING }

/**
 * The media store ORDER BY clause for a sort preference, e.g. TITLE and DESCENDING give
 * "title DESC". DATE sorts by the date the track was added.
 */
fun buildMediaStoreSortOrder(sortOrder: SortOrder, sortBy: SortBy): String? {
    val column = when (sortBy) {
        SortBy.TITLE -> MediaStore.Audio.Media.TITLE
        SortBy.ARTIST -> MediaStore.Audio.Media.ARTIST
        SortBy.ALBUM -> MediaStore.Audio.Media.ALBUM
        SortBy.DATE -> MediaStore.Audio.Media.DATE_ADDED
        SortBy.DURATION -> MediaStore.Audio.Media.DURATION
    }
    val direction = when (sortOrder) {
        SortOrder.ASCENDING -> "ASC"
        SortOrder.DESCENDING -> "DESC"
    }
    return "$column $direction"
}
