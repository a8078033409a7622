/*
 * Clamps an out-of-range index to 0; for example, 5 on a 3-item list gives 0.
 */
package com.cymero.music.extensions

fun List<*>.safeIndex(index: Int): Int {
    return if (index < 0 || index >= size) 0
    else index
}
