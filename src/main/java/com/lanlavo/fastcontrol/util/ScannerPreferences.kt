package com.lanlavo.fastcontrol.util

import android.content.Context
import android.content.SharedPreferences

object ScannerPreferences {
  const val KEY_MODE = "scanner_input_mode"
  const val KEY_BT_ADDRESS = "scanner_bt_address"
  const val KEY_BT_NAME = "scanner_bt_name"

  const val MODE_NONE = "none"
  const val MODE_BUILTIN = "builtin"
  const val MODE_BLUETOOTH = "bluetooth"
  const val MODE_CAMERA = "camera"

  /** No scanner configured by default. */
  fun defaultMode(): String = MODE_NONE

  fun prefs(context: Context): SharedPreferences =
    AppUserPreferences.prefs(context)

  /** Falls back to the legacy app settings, then to the default mode. */
  fun getMode(context: Context): String =
    prefs(context).getString(KEY_MODE, null)
      ?: AppUserPreferences.legacyAppSettings(context)
        .getString(KEY_MODE, null)
      ?: defaultMode()
}
