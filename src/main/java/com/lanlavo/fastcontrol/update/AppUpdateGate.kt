/*
 * Keeps a required app version, as a code and a name, in the private "app_settings" preferences.
 * Callers get the preferences through prefs, then pass them to store or clear the requirement.
 */
package com.lanlavo.fastcontrol.update

import android.content.Context
import android.content.SharedPreferences

/** Хранит в настройках приложения требование к минимальной версии. */
object AppUpdateGate {
    const val PREF_REQUIRED_CODE = "manager_required_app_version_code"
    const val PREF_REQUIRED_NAME = "manager_required_app_version_name"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Both keys go into one edit, so apply writes them together; clearRequirement likewise removes
     * both in one edit.
     */
    fun storeRequirement(prefs: SharedPreferences, code: Int, name: String) {
        prefs.edit()
            .putInt(PREF_REQUIRED_CODE, code)
            .putString(PREF_REQUIRED_NAME, name)
            .apply()
    }

    fun clearRequirement(prefs: SharedPreferences) {
        prefs.edit().remove(PREF_REQUIRED_CODE).remove(PREF_REQUIRED_NAME).apply()
    }
}
