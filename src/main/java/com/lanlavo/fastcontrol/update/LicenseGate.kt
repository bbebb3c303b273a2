/*
 * Checks this device's license with a manager server and caches the result in the "app_settings"
 * preferences. checkLicense posts the android_id, the app name, the device model and any saved
 * manager_device_id to /api/device/resolve. On a valid reply it stores device_token and
 * manager_device_id, then initializes RetrofitClient and fetches bootstrap settings, whose config
 * takes priority over the user and object fields from the resolve reply. A version requirement
 * from bootstrap that differs from 55 ends the check with AppUpdateRequired. Transport and
 * unexpected errors are turned into a LicenseBlocked message by networkBlockedOutcome.
 */
package com.lanlavo.fastcontrol.update

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.device.DeviceIdentity
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Резолв на устройството чрез Мениджъра с android_id. Валидира лиценза, запазва device token
 * и зарежда bootstrap настройките.
 */
object LicenseGate {

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks the thread. It returns
     * NeedsManagerSettings only when no manager IP is saved; otherwise it returns LicenseBlocked,
     * AppUpdateRequired or Ok.
     */
    suspend fun checkLicense(context: Context): LicenseCheckOutcome = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
        // An IP made only of spaces trims to empty, so it also returns NeedsManagerSettings
        // without any network call.
        val managerIp = prefs.getString("manager_ip", "")?.trim().orEmpty()
        if (managerIp.isEmpty()) {
            return@withContext LicenseCheckOutcome.NeedsManagerSettings
        }

        return@withContext try {
            // The port is not validated, so a bad IP or port makes url() throw inside the
            // runCatching below, and that error is reported by networkBlockedOutcome.
            val port = prefs.getString("manager_port", "18701") ?: "18701"
            val androidId = DeviceIdentity.getAndroidId(context)
            if (androidId.isBlank()) {
                return@withContext LicenseCheckOutcome.LicenseBlocked("Липсва ANDROID_ID на устройството.")
            }

            val deviceModel = DeviceIdentity.getDeviceModelLabel()
            val existingManagerDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
            val body = JsonObject().apply {
                addProperty("android_id", androidId)
                addProperty("app_name", "FastControl")
                addProperty("device_name", deviceModel)
                // The key is sent only when an earlier check stored a non-blank id.
                if (existingManagerDeviceId.isNotBlank()) {
                    addProperty("manager_device_id", existingManagerDeviceId)
                }
            }
            val requestJson = body.toString()
            val url = "http://$managerIp:$port/api/device/resolve"
            // A new client is built on every call, with 12-second connect and read timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
            val resp = runCatching {
                val req = Request.Builder()
                    .url(url)
                    .post(requestJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                client.newCall(req).execute()
            }.getOrElse { return@withContext networkBlockedOutcome(it) }

            // The body is read once and closed by use() before the status check, so an error reply
            // can show up to 220 of its characters.
            val rawBody = resp.body?.use { it.string() }.orEmpty()
            if (!resp.isSuccessful) {
                return@withContext LicenseCheckOutcome.LicenseBlocked(
                    "HTTP ${resp.code}: ${rawBody.take(220)}"
                )
            }
            // Gson returns null for an empty body, so valid becomes false and the default message
            // is used. Malformed JSON throws and is caught at the outer catch.
            val root = Gson().fromJson(rawBody, JsonObject::class.java)
            val valid = root?.get("valid")?.asBoolean ?: false
            val managerDeviceId = root?.get("device_id")?.asString?.trim().orEmpty()
            val deviceToken = root?.get("device_token")?.asString ?: ""
            if (!valid) {
                val msg = root?.get("message")?.asString ?: "Невалиден лиценз"
                // Both keys are written even when only one is non-blank, so the blank one
                // overwrites any stored value with "".
                if (deviceToken.isNotBlank() || managerDeviceId.isNotBlank()) {
                    prefs.edit()
                        .putString("device_token", deviceToken)
                        .putString("manager_device_id", managerDeviceId)
                        .apply()
                }
                return@withContext LicenseCheckOutcome.LicenseBlocked(msg)
            }
            // A valid reply that lacks either value is blocked, and nothing is saved.
            if (deviceToken.isBlank() || managerDeviceId.isBlank()) {
                return@withContext LicenseCheckOutcome.LicenseBlocked(
                    "Липсва device_id/token от Мениджъра. Активирайте устройството като FastControl."
                )
            }

            // These are saved before bootstrap, so they stay stored whatever the bootstrap step
            // does.
            prefs.edit()
                .putString("device_token", deviceToken)
                .putString("manager_device_id", managerDeviceId)
                .apply()

            // The fallbacks are user 1 and object -1. A non-numeric value makes asInt throw to the
            // outer catch after the token has already been saved.
            val userId = root?.get("user_id")?.asInt ?: 1
            val userName = root?.get("user_name")?.asString ?: ""
            val objectId = root?.get("object_id")?.asInt ?: -1
            val objectName = root?.get("object_name")?.asString ?: ""
            val validUntil = root?.get("valid_until")?.asString ?: ""

            RetrofitClient.init(context)
            val api = RetrofitClient.getApiService()
            // Any bootstrap failure is caught here and replaced by the resolve values, and the
            // check still ends in Ok.
            try {
                val bootstrapResp = api.getBootstrap(managerDeviceId)
                val dto = bootstrapResp.body()
                if (bootstrapResp.isSuccessful && dto != null && dto.valid) {
                    dto.config?.let { cfg ->
                        val allowed = cfg.allowedObjectIds
                        // With the lock on and allowed [4, 7], an objectId of 9 gives 4 and an
                        // objectId of 7 stays 7. With the lock off, the configured objectId is
                        // used as is.
                        val effectiveObjectId = if (cfg.lockUsersByObject && allowed.isNotEmpty()) {
                            if (allowed.contains(cfg.objectId)) cfg.objectId else allowed.first()
                        } else {
                            cfg.objectId
                        }
                        prefs.edit().apply {
                            // A config value wins only when it is positive or non-blank. For
                            // example, cfg.userId 0 falls back to the resolve userId.
                            putInt("user_id", if (cfg.userId > 0) cfg.userId else userId)
                            putString("user_name", cfg.userName.trim().ifEmpty { userName })
                            putInt("object_id", if (effectiveObjectId > 0) effectiveObjectId else objectId)
                            putString("object_name", cfg.objectName.trim().ifEmpty { objectName })
                            putString("license_valid_until", validUntil)
                            apply()
                        }
                    } ?: prefs.edit().apply {
                        putInt("user_id", userId)
                        putString("user_name", userName)
                        putInt("object_id", objectId)
                        putString("object_name", objectName)
                        putString("license_valid_until", validUntil)
                        apply()
                    }
                    val ma = dto.mobileApp
                    // 55 е versionCode на текущата версия на приложението
                    if (ma != null && ma.requiredVersionCode > 0 && 55 != ma.requiredVersionCode) {
                        AppUpdateGate.storeRequirement(prefs, ma.requiredVersionCode, ma.requiredVersionName)
                        return@withContext if (55 < ma.requiredVersionCode) {
                            LicenseCheckOutcome.AppUpdateRequired(
                                "Мениджърът изисква по-нова версия на FastControl: ${ma.requiredVersionName} (${ma.requiredVersionCode}).",
                                ma.requiredVersionCode,
                                ma.requiredVersionName,
                            )
                        } else {
                            LicenseCheckOutcome.AppUpdateRequired(
                                "FastControl е с по-нова версия от тази в Мениджъра.",
                                ma.requiredVersionCode,
                                ma.requiredVersionName,
                            )
                        }
                    }
                    // Only this path clears the stored requirement. The rejected and exception
                    // branches leave any earlier requirement as it was.
                    AppUpdateGate.clearRequirement(prefs)
                } else {
                    // Reached for a non-2xx status, an empty body or valid == false.
                    prefs.edit().apply {
                        putInt("user_id", userId)
                        putString("user_name", userName)
                        putInt("object_id", objectId)
                        putString("object_name", objectName)
                        putString("license_valid_until", validUntil)
                        apply()
                    }
                }
            } catch (_: Exception) {
                prefs.edit().apply {
                    putInt("user_id", userId)
                    putString("user_name", userName)
                    putInt("object_id", objectId)
                    putString("object_name", objectName)
                    putString("license_valid_until", validUntil)
                    apply()
                }
            }

            LicenseCheckOutcome.Ok("OK")
        } catch (e: Exception) {
            networkBlockedOutcome(e)
        }
    }

    /**
     * Any IOException, which covers OkHttp timeouts and connect failures, or a message with one of
     * the listed phrases, gives the connectivity message. Anything else shows the raw message, or
     * the class name when there is none.
     */
    private fun networkBlockedOutcome(e: Throwable): LicenseCheckOutcome {
        val m = e.message?.lowercase().orEmpty()
        val timeout = e is IOException || m.contains("timeout") ||
            m.contains("failed to connect") || m.contains("connection refused") ||
            m.contains("unable to resolve") || m.contains("unknownhost")
        return if (timeout) {
            LicenseCheckOutcome.LicenseBlocked(
                "Няма връзка с мениджъра. Проверете IP, порт и Wi\u2011Fi."
            )
        } else {
            LicenseCheckOutcome.LicenseBlocked("Грешка: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
