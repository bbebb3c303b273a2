/*
 * Downloads the update APK into the cache and hands the file to the installer, reporting progress
 * and errors through two Compose states that the caller observes.
 */
package com.lanlavo.fastcontrol

import androidx.compose.runtime.MutableState
import com.lanlavo.fastcontrol.update.MobileAppUpdateInstaller
import kotlinx.coroutines.CoroutineScope

/** Сваля APK и пуска инсталирането. */
internal class MainActivityAppUpdateRequiredGateDownloadClosure(
    private val activity: MainActivity,
    private val downloadBusy: MutableState<Boolean>,
    private val downloadErr: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloadBusy.value = true
        downloadErr.value = null
        val r = MobileAppUpdateInstaller.downloadApkToCache(activity)
        // Busy is cleared before the result is checked, so it drops even when the returned result
        // is a failure.
        downloadBusy.value = false
        r.onSuccess { file ->
            if (!MobileAppUpdateInstaller.startInstall(activity, file)) {
                downloadErr.value =
                    "Разрешете инсталиране от неизвестни източници за FastControl (настройки на Android)."
            }
        }
        r.onFailure { downloadErr.value = it.message ?: "Грешка при теглене" }
    }
}
