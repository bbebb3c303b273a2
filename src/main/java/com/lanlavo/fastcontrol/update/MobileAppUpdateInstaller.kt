/*
 * Downloads an update APK from the manager address saved in preferences and hands it to the system
 * installer. downloadApkToCache reads the host, port, device id and token from AppUpdateGate's
 * preferences, sends them with an HTTP GET, and writes the body to a fixed cache file; any
 * exception becomes a failed Result. startInstall then takes that file and opens the installer
 * only once installing from unknown sources is allowed.
 */
package com.lanlavo.fastcontrol.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object MobileAppUpdateInstaller {

    /**
     * One client is shared by all downloads; the read timeout limits each wait between reads, not
     * the whole transfer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun downloadApkToCache(activity: Activity): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val prefs = AppUpdateGate.prefs(activity)
            val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
            // The port is 18701 when the key is missing and also when the stored value is blank,
            // since "  " trims to "" and ifEmpty replaces it.
            val port = prefs.getString("manager_port", "18701")?.trim().orEmpty()
                .ifEmpty { "18701" }
            require(ip.isNotEmpty()) { "Липсва адрес на Мениджъра." }
            val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
            val token = prefs.getString("device_token", "")?.trim().orEmpty()
            // If either value is blank, require throws and runCatching turns that into a failed
            // Result.
            require(deviceId.isNotEmpty() && token.isNotEmpty()) { "Липсва активирано устройство." }

            val url = "http://$ip:$port/api/mobile-app/apk"
            val request = Request.Builder()
                .url(url)
                .get()
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", token)
                .header("X-App-Version-Code", "55")
                .header("X-App-Version-Name", "1.30")
                .header("X-App-Name", "FastControl")
                .header("X-App-Id", "com.lanlavo.fastcontrol")
                .build()

            val response = client.newCall(request).execute()
            // A failed answer's body is closed before require throws, so its connection is freed.
            if (!response.isSuccessful) response.close()
            require(response.isSuccessful) { "HTTP ${response.code}" }
            val body = response.body ?: error("Празен отговор")
            val updateDir = File(activity.cacheDir, "apk_updates")
            // The result of mkdirs is ignored; if the folder can't be made, FileOutputStream
            // throws and the Result fails.
            updateDir.mkdirs()
            // The name is fixed, so each download overwrites the previous file.
            val outFile = File(updateDir, "FastControl_update.apk")
            FileOutputStream(outFile).use { output ->
                body.byteStream().use { input ->
                    input.copyTo(output)
                }
            }
            outFile
        }
    }

    fun startInstall(activity: Activity, apk: File): Boolean {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            // False means nothing was installed; the caller should call again after the user
            // grants the permission.
            return false
        }
        val authority = "${activity.packageName}.fileprovider"
        // The authority must match a FileProvider in the manifest whose paths cover the cache
        // folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
        return true
    }
}
