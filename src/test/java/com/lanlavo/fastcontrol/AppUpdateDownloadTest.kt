/*
 * Drives the update gate's download closure directly against a FakeManager, with a Robolectric
 * MainActivity supplying the cache directory and package manager. Each test seeds the activation
 * keys into app_settings and sets whether the package manager allows installs. It then runs the
 * closure to completion and reads busy, err and the intents the activity started. One test follows
 * the successful download; the other checks both error messages one after the other.
 */
package com.lanlavo.fastcontrol

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * J4, behind the licence gate: the update gate's download button, begun with what a passed check
 * leaves (the device id and token issued by the Manager).
 */
@RunWith(AndroidJUnit4::class)
class AppUpdateDownloadTest {
    /**
     * Built before the activity, so each test instance has a running server and a saved connection
     * before MainActivity is created.
     */
    private val manager = FakeManager().start()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val busy = mutableStateOf(false)
    private val err = mutableStateOf<String?>(null)

    @After
    fun tearDown() = manager.shutdown()

    /**
     * runBlocking waits for all of the closure's suspend work, network included, so the asserts
     * after it see the final state of busy and err.
     */
    private fun download() = runBlocking {
        MainActivityAppUpdateRequiredGateDownloadClosure(activity, busy, err).invoke(this)
    }

    /**
     * commit writes synchronously, so both keys are in place before download reads them.
     */
    private fun activate() = manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
        .putString("manager_device_id", "D-1").putString("device_token", "T-1").commit()

    @Test
    fun downloadsTheApkToTheCacheAndStartsTheInstall() {
        activate()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        download()

        assertNull(err.value)
        assertFalse(busy.value)
        // APK-BYTES is the body FakeManager gives for the apk path, so equal text means the
        // response reached this cache file unchanged.
        assertEquals("APK-BYTES", File(activity.cacheDir, "apk_updates/FastControl_update.apk").readText())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The first request the server recorded must carry the saved token, T-1, as
        // X-Device-Token.
        val request = manager.server.takeRequest()
        assertEquals("T-1", request.getHeader("X-Device-Token"))
    }

    @Test
    fun unknownSourcesAndAMissingActivationAreShownOnTheGate() {
        activate()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        download()
        assertEquals(
            "Разрешете инсталиране от неизвестни източници за FastControl (настройки на Android).",
            err.value,
        )
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Install permission is still refused here, yet the activation message is expected, so the
        // missing token is reported first.
        manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().remove("device_token").commit()
        download()
        assertEquals("Липсва активирано устройство.", err.value)
    }
}
