/*
 * Reads the saved theme name from the preferences file SharedPrefs uses, under key "theme". It
 * falls back to purple_light when none is stored.
 */
package com.cymero.music.preferences

import android.content.Context

/**
 * The app's theme: "green_light", "green_dark", "purple_light" or "purple_dark".
 */
class Preferences {
    fun getTheme(context: Context): String =
        context.getSharedPreferences(SharedPrefs.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME, DEFAULT_THEME) ?: DEFAULT_THEME

    companion object {
        const val KEY_THEME = "theme"
        const val DEFAULT_THEME = "purple_light"
    }
}
