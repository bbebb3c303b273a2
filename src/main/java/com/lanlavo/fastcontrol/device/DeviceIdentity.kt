package com.lanlavo.fastcontrol.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * Идентификация устройства через [Settings.Secure.ANDROID_ID].
 */
object DeviceIdentity {

    /**
     * Нижний регистр без пробелов. Пустая строка, если ID недоступен или равен известной заглушке.
     */
    fun getAndroidId(context: Context): String {
        val raw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()
        if (raw.isBlank()) return ""
        // Известное фиктивное значение ANDROID_ID
        if (raw.equals("9774d56d682e549c", ignoreCase = true)) return ""
        return raw.lowercase(Locale.US)
    }

    /**
     * Производитель и модель для отображения в UI (например «Samsung Galaxy S23»), без избыточного дублирования.
     */
    fun getDeviceModelLabel(): String {
        val m = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        if (m.isEmpty() && model.isEmpty()) return "Android устройство"
        if (model.startsWith(m, ignoreCase = true)) return model
        if (m.isEmpty()) return model
        if (model.isEmpty()) return m
        return "$m $model"
    }
}
