/*
 * Maps the stored theme string to one of three modes, using SYSTEM as the fallback.
 */
package com.lanlavo.fastcontrol.util

import android.content.SharedPreferences

/** Тема от SharedPreferences (ключ **`app_theme_mode`**). */
enum class AppThemeMode(val prefValue: String, val label: String) {
    SYSTEM("system", "От устройството"),
    DARK("dark", "Тъмна"),
    LIGHT("light", "Светла"),
    ;

    companion object {
        const val PREF_APP_THEME_MODE = "app_theme_mode"

        /**
         * Matching is exact, so null, unknown or differently cased values such as "Dark" give
         * SYSTEM.
         */
        fun fromPrefValue(value: String?): AppThemeMode =
            entries.firstOrNull { it.prefValue == value } ?: SYSTEM

        fun fromPrefs(prefs: SharedPreferences): AppThemeMode =
            fromPrefValue(prefs.getString(PREF_APP_THEME_MODE, null))
    }
}
