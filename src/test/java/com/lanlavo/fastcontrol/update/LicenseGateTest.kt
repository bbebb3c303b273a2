/*
 * Calls LicenseGate.checkLicense synchronously through runBlocking against FakeManager. It checks
 * each outcome short of a passing licence, together with what the gate stores in app_settings and
 * what it sends. Between checks, each test changes the stored settings, the server's dispatcher or
 * the device's ANDROID_ID.
 */
package com.lanlavo.fastcontrol.update

import android.content.Context
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastcontrol.FakeManager
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** LicenseGate's outcomes up to its refusal; the gate never passes here. */
@RunWith(AndroidJUnit4::class)
class LicenseGateTest {
    private val manager = FakeManager()
    private val prefs get() = manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @After
    fun tearDown() = manager.shutdown()

    private fun check() = runBlocking { LicenseGate.checkLicense(manager.context) }

    @Test
    fun noAddressAsksForSettingsWithoutCallingTheManager() {
        manager.start(saveConnection = false)
        // An address made only of spaces counts as missing, and no resolve request is made.
        prefs.edit().putString("manager_ip", "  ").commit()
        assertEquals(LicenseCheckOutcome.NeedsManagerSettings, check())
        assertEquals(0, manager.requests("/api/device/resolve"))
    }

    @Test
    fun refusalShowsTheManagersMessageAndKeepsAnIssuedDeviceId() {
        manager.start()
        assertEquals(LicenseCheckOutcome.LicenseBlocked(manager.refusal), check())

        // A refusal that still issues an id and token keeps them for the next check.
        manager.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse()
                .setBody("""{"valid":false,"message":"Изтекъл лиценз","device_id":"D-7","device_token":"T-7"}""")
        }
        assertEquals(LicenseCheckOutcome.LicenseBlocked("Изтекъл лиценз"), check())
        assertEquals("D-7", prefs.getString("manager_device_id", null))
        assertEquals("T-7", prefs.getString("device_token", null))
        // Takes two recorded requests in order and reads the body of the second, which must carry
        // ANDROID_ID as a JSON field.
        val body = manager.server.let { it.takeRequest(); it.takeRequest() }.body.readUtf8()
        assertTrue(body.contains("\"android_id\":\"a1b2c3d4e5f60718\""))
    }

    @Test
    fun httpErrorNoConnectionAndMissingAndroidIdAreBlockedWithTheirTexts() {
        manager.start()
        manager.failing += "/api/device/resolve"
        assertEquals(LicenseCheckOutcome.LicenseBlocked("HTTP 500: boom"), check())

        // Binding port 0 gets a free port that is closed again at once, so connecting to it is
        // refused and yields the no-connection text.
        val closedPort = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("manager_port", closedPort.toString()).commit()
        assertEquals(
            LicenseCheckOutcome.LicenseBlocked("Няма връзка с мениджъра. Проверете IP, порт и Wi\u2011Fi."),
            check(),
        )

        // The port is still closed here, yet the outcome names the missing ANDROID_ID, so the id
        // is checked before the Manager is contacted.
        Settings.Secure.putString(manager.context.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(LicenseCheckOutcome.LicenseBlocked("Липсва ANDROID_ID на устройството."), check())
    }
}
