/*
 * Starts MainActivity through Robolectric against a FakeManager and reads its Compose tree through
 * an empty compose rule, which attaches to whatever activity the test builds. The first test seeds
 * stale acknowledgement state and opens the activity with a sale notification's extras, then
 * checks what the start leaves behind. The other two follow the licence check from the settings
 * form and from the blocked screen, counting requests to the resolve endpoint. await and awaitText
 * idle the main looper while they wait, since the check's results come back through it.
 */
package com.lanlavo.fastcontrol

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastcontrol.util.AppUserPreferences
import com.lanlavo.fastcontrol.util.WatchPreferences
import com.lanlavo.fastcontrol.watch.SaleWatchMonitorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J1 start, J2 first run, J3 the licence gate: MainActivity and its root gate as Android starts them. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Not started here: each test starts it and chooses whether a connection is saved.
     */
    private val manager = FakeManager()

    @After
    fun tearDown() = manager.shutdown()

    @Test
    fun startAcksTheNotifiedSaleDropsStaleAcksAsksPermissionsAndShowsTheGate() {
        // With no saved connection, the gate shows the settings form, which holds the connection
        // test button.
        manager.start(saveConnection = false)
        // The stale entry and its old day go into the current user's store; afterwards only the
        // notified sale remains in the map.
        AppUserPreferences.prefs(manager.context).edit()
            .putStringSet("watch_acked_sale_sigs", setOf("Sales-2-1=old"))
            .putString("watch_acked_day", "2000-01-01")
            .commit()
        val open = Intent(manager.context, MainActivity::class.java)
            .putExtra(SaleWatchMonitorService.EXTRA_SALE_KEY, "Sales-2-7")
            .putExtra(SaleWatchMonitorService.EXTRA_SALE_SIG, "sig7")
        val controller = Robolectric.buildActivity(MainActivity::class.java, open).setup()

        rule.onNodeWithText("Тест на връзката").assertExists()
        assertEquals(mapOf("Sales-2-7" to "sig7"), WatchPreferences.ackedSignatures(manager.context))
        val activity = shadowOf(controller.get())
        // Besides the stored acknowledgement, the start also sends ACTION_ACK to the monitor
        // service.
        assertEquals(SaleWatchMonitorService.ACTION_ACK, activity.nextStartedService.action)
        assertTrue(Manifest.permission.CAMERA in activity.lastRequestedPermission.requestedPermissions)

        // A new intent with a key but no signature still acknowledges that sale, matched against
        // an empty signature.
        controller.newIntent(Intent().putExtra(SaleWatchMonitorService.EXTRA_SALE_KEY, "Sales-16-8"))
        assertTrue(WatchPreferences.isAckedForSignature(manager.context, "Sales-16-8", ""))
    }

    @Test
    fun savingTheFirstConnectionRunsTheLicenceCheck() {
        manager.start(saveConnection = false)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        rule.onNodeWithText("Manager IP адрес").performTextInput("127.0.0.1")
        rule.onNodeWithText("Manager порт").performTextReplacement(manager.server.port.toString())
        rule.onNodeWithText("Запази и провери").performScrollTo().performClick()

        // The blocked title appears only after resolve answers with the refusal, and exactly one
        // resolve request has been sent by then.
        rule.awaitText("Достъпът е блокиран")
        rule.onNodeWithText(manager.refusal).assertExists()
        assertEquals(1, manager.requests("/api/device/resolve"))
    }

    @Test
    fun blockedScreenRechecksAndSavingSettingsRechecks() {
        manager.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A saved connection makes the check run at start, so the refusal shows without any input.
        rule.awaitText(manager.refusal)

        rule.onNodeWithText("Опитай отново").performClick()
        // Each path sends one more resolve request: 1 at start, 2 after the retry, 3 after saving
        // the settings.
        rule.await { manager.requests("/api/device/resolve") == 2 }
        rule.awaitText("Достъпът е блокиран")

        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Запази и провери").performScrollTo().performClick()
        rule.await { manager.requests("/api/device/resolve") == 3 }
        rule.awaitText(manager.refusal)
    }
}
