/*
 * Queries a manager service over plain HTTP on the given host and port for two diagnostics. One
 * reads a database name from /api/manager/info and returns null on any failure. The other posts
 * the device's ANDROID_ID, model label and any stored manager device ID to /api/device/resolve. It
 * saves a returned device ID and token into the "app_settings" preferences and turns the outcome
 * into a Bulgarian status message. Both calls block the calling thread for up to their timeouts
 * and build a new client each time.
 */
package com.lanlavo.fastcontrol.util

import android.content.Context
import com.lanlavo.fastcontrol.device.DeviceIdentity
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SettingsDiagnostics {

    fun fetchManagerDatabaseName(host: String, port: String): String? {
        val h = host.trim()
        val p = port.trim().ifEmpty { "18701" }
        if (h.isEmpty()) return null
        val url = "http://$h:$p/api/manager/info"
        // runCatching turns connect failures, timeouts and malformed JSON into null, so the caller
        // cannot tell an unreachable server from a missing field.
        return runCatching {
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body?.string().orEmpty()
                val json = JSONObject(body)
                // Several key spellings are tried in order, and the first non-blank trimmed value
                // wins. For example, {"databaseName":" Lavo "} gives "Lavo", and the result is
                // null if none is set.
                val candidates = sequenceOf(
                    json.optString("database_name", ""),
                    json.optString("databaseName", ""),
                    json.optString("DatabaseName", ""),
                    json.optString("sql_database", ""),
                    json.optString("sqlDatabase", ""),
                )
                candidates.map { it.trim() }.firstOrNull { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    /**
     * Never throws: every outcome, including exceptions, becomes a message string for the user.
     */
    fun pingManagerApi(host: String, port: String, context: Context): String {
        val h = host.trim()
        val p = port.trim().ifEmpty { "18701" }
        if (h.isEmpty()) return "Въведете IP адрес на мениджъра."
        val baseUrl = "http://$h:$p"
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val androidId = DeviceIdentity.getAndroidId(context)
        val deviceName = DeviceIdentity.getDeviceModelLabel()
        // This is an ID saved by an earlier successful resolve, and it is sent back only when
        // non-blank.
        val knownDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()

        // No request is sent without an ANDROID_ID.
        if (androidId.isBlank()) return "Липсва ANDROID_ID на устройството."

        // Винаги праща ANDROID_ID към /api/device/resolve.
        // Ако има известен DeviceID в настройки, го пращаме като маркер.
        val url = baseUrl.trimEnd('/') + "/api/device/resolve"
        val body = JSONObject().apply {
            put("android_id", androidId)
            put("app_name", "FastControl")
            put("device_name", deviceName)
            if (knownDeviceId.isNotBlank()) put("manager_device_id", knownDeviceId)
        }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        // These timeouts are longer than in the database lookup: 12 s against 8 s.
        return runCatching {
            val client = OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).post(body).build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    "HTTP ${response.code}: ${responseBody.take(180)}"
                } else {
                    // A 2xx reply that is not JSON throws here and falls into the generic error
                    // branch below.
                    val json = JSONObject(responseBody)
                    val valid = json.optBoolean("valid", false)
                    val msg = json.optString("message", "").ifEmpty { "—" }
                    val resolvedDeviceId = json.optString("device_id", "").trim()
                    val resolvedToken = json.optString("device_token", "").trim()
                    // Only non-empty values are written, so a reply missing one field keeps the
                    // value stored before. apply() saves asynchronously.
                    if (resolvedDeviceId.isNotEmpty() || resolvedToken.isNotEmpty()) {
                        prefs.edit()
                            .also { e ->
                                if (resolvedDeviceId.isNotEmpty()) e.putString("manager_device_id", resolvedDeviceId)
                                if (resolvedToken.isNotEmpty()) e.putString("device_token", resolvedToken)
                            }
                            .apply()
                    }
                    val suffix = if (resolvedDeviceId.isNotEmpty()) " Издаден DeviceID: $resolvedDeviceId." else ""
                    // valid picks between the two messages. Both include the server message, or
                    // "—" when it is empty, and the issued ID if there is one.
                    if (valid) "Връзката е ОК. Устройството е активно: $msg$suffix" else "Сървърът отговаря. $msg$suffix"
                }
            }
        }.getOrElse { error ->
            when (error) {
                is UnknownHostException -> "Неуспешна връзка: непознат хост."
                is SocketTimeoutException -> "Таймаут. Проверете IP, порт и Wi\u2011Fi към същата мрежа."
                is ConnectException -> "Отказана връзка. Проверете дали мениджърът слуша на порта."
                else -> "Грешка: ${error.message ?: error.javaClass.simpleName}"
            }
        }
    }
}
