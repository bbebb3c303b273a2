package com.lanlavo.fastcontrol.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Настройки на активния потребител: всеки `user_id`, записан от проверката на лиценза в
 * `app_settings`, има свой файл, така че следенето, скенерът и темата не се смесват между
 * потребители на едно устройство.
 */
object AppUserPreferences {
    /** Before the first licence check there is no user yet; those settings stay under id 0. */
    fun prefs(context: Context): SharedPreferences {
        val userId = legacyAppSettings(context).getInt("user_id", 0)
        return context.getSharedPreferences("app_user_$userId", Context.MODE_PRIVATE)
    }

    /** The older store that held every setting before they were kept per user. */
    fun legacyAppSettings(context: Context): SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }
}
