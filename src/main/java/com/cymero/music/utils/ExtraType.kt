package com.cymero.music.utils

/**
 * What a song list shows, carried in an Intent extra.
 */
sealed class ExtraType {
    object Recently : ExtraType()
    object Favorite : ExtraType()
    object Download : ExtraType()
    data class Album(val albumName: String, val artistName: String, val songsSize: Int) : ExtraType()
    data class PlayList(val id: Long, val name: String, val songsSize: Int) : ExtraType()
    data class Artist(val artistName: String, val albumName: String, val songsSize: Int) : ExtraType()
}
