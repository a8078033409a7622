/*
 * Item taps; clickAlbum also passes the tapped image and position.
 */
package com.cymero.music.interfaces

import android.widget.ImageView

interface IClickListener<T> {
    fun clickAlbum(t: T, sharedImageView: ImageView, pos: Int)
    fun clickItem(t: T)
}
