/*
 * Exercises SettingsScreen inside a ComponentActivity, so Robolectric's activity shadow can
 * capture the QR-scan launch, feed its result back and record permission requests. Connection
 * settings land in the app_settings store read through prefs. Tracking, theme and scanner choices
 * are read back through WatchPreferences, AppUserPreferences and ScannerPreferences. The onSaved
 * and onThemeModeChanged callbacks are counted, so each test can check how often the screen
 * reports a save or hands on a theme. Tests that talk to FakeManager start it without a saved
 * connection, so the address must come from the fields or a scan.
 */
package com.lanlavo.fastcontrol.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.lanlavo.fastcontrol.FakeManager
import com.lanlavo.fastcontrol.await
import com.lanlavo.fastcontrol.awaitText
import com.lanlavo.fastcontrol.ui.screens.SettingsScreen
import com.lanlavo.fastcontrol.util.AppThemeMode
import com.lanlavo.fastcontrol.util.AppUserPreferences
import com.lanlavo.fastcontrol.util.ScannerPreferences
import com.lanlavo.fastcontrol.util.WatchPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J9, J10, J11: the settings screen's pages as the app shows them. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val manager = FakeManager()
    /**
     * A getter, so each read sees the store as it is at that moment, after the screen has written
     * to it.
     */
    private val prefs get() = manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private var saved = 0
    private val themes = mutableListOf<AppThemeMode>()

    @After
    fun tearDown() = manager.shutdown()

    private fun show() = rule.setContent {
        SettingsScreen(onBack = {}, onSaved = { saved++ }, onThemeModeChanged = { themes += it })
    }

    /**
     * Scrolls the node into view before clicking, since later options sit below the visible part
     * of the settings pages.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun testsTheConnectionThenSavesAScannedAddressAndShowsTheIdentity() {
        manager.start(saveConnection = false)
        show()
        rule.onNodeWithText("Manager IP адрес").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Manager порт").performTextReplacement(manager.server.port.toString())
        click("Тест на връзката")
        // A successful connection test shows the server's reply together with FakeManager's
        // refusal text, then the database name and this device's ANDROID_ID.
        rule.awaitText("Сървърът отговаря. ${manager.refusal}")
        rule.awaitText("База данни: Demo_DB")
        rule.onNodeWithText("ANDROID_ID: a1b2c3d4e5f60718").assertExists()

        click("Сканирай QR код")
        // The scan is launched as an activity for result. The test takes that intent and answers
        // it with a Manager URL, which the screen parses and saves without a further click.
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(
            scan.intent,
            Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "http://127.0.0.1:${manager.server.port}/"),
        )
        // The save finishes asynchronously, so the test waits for the single onSaved call before
        // reading the stored address, port and database name.
        rule.await { saved == 1 }
        assertEquals("127.0.0.1", prefs.getString("manager_ip", null))
        assertEquals(manager.server.port.toString(), prefs.getString("manager_port", null))
        assertEquals("Demo_DB", prefs.getString("manager_db_name", null))
    }

    @Test
    fun anEmptyAddressOrAnUnreadableQrCodeSavesNothing() {
        manager.start(saveConnection = false)
        show()
        click("Запази и провери")
        rule.awaitText("Въведете IP адрес на мениджъра.")

        click("Сканирай QR код")
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        // The text 'hello world' holds no address, so the scan yields an error text. As with the
        // empty field, there is no save and no manager_ip key.
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hello world"))
        rule.awaitText("QR кодът не съдържа адрес на Мениджъра.")
        assertEquals(0, saved)
        assertFalse(prefs.contains("manager_ip"))
    }

    @Test
    fun trackingAndThemeChoicesAreStoredAndTheThemeIsHandedOnAtOnce() {
        show()
        // The refresh field initially shows 1. Entering 200 is stored as the maximum, so values
        // above it are clamped rather than refused.
        rule.onNodeWithText("1").performScrollTo().performTextReplacement("200")
        click("Доставки")
        click("Само партньори с поръчка/заявка през последните 30 дни")
        click("Тъмна")

        assertEquals(WatchPreferences.MAX_REFRESH_MINUTES, WatchPreferences.refreshIntervalMinutes(manager.context))
        assertFalse(WatchPreferences.trackDeliveries(manager.context))
        assertEquals(WatchPreferences.MODE_WITH_ORDERS_30D, WatchPreferences.trackMode(manager.context))
        // Exactly one theme callback shows the choice is handed on once, at the click; it is also
        // kept in the active user's store.
        assertEquals(listOf(AppThemeMode.DARK), themes)
        assertEquals(AppThemeMode.DARK, AppThemeMode.fromPrefs(AppUserPreferences.prefs(manager.context)))
    }

    @Test
    fun scannersPageStoresTheModeAsksForBluetoothAndPicksAPairedDevice() {
        val adapter = manager.context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Скенер 1")
        // A named, bonded device is set on the shadow adapter, so the picker has one entry to
        // show.
        shadowOf(adapter).setBondedDevices(setOf(device))
        show()
        rule.onNodeWithText("Скенери").performClick()

        click("Bluetooth скенер")
        assertEquals(ScannerPreferences.MODE_BLUETOOTH, ScannerPreferences.getMode(manager.context))
        click("Разреши Bluetooth")
        // Pressing the Bluetooth button asks only for BLUETOOTH_CONNECT. The permission is granted
        // on the shadow application afterwards, so the device list can be read.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        shadowOf(manager.context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

        click("Избери Bluetooth устройство")
        rule.onNodeWithText("Скенер 1").performClick()
        // Picking a device closes the dialog, stores its name and address, and shows both in the
        // selected label.
        rule.onNodeWithText("Затвори").assertDoesNotExist()
        val scanner = ScannerPreferences.prefs(manager.context)
        assertEquals("Скенер 1", scanner.getString(ScannerPreferences.KEY_BT_NAME, null))
        assertEquals("00:11:22:33:44:55", scanner.getString(ScannerPreferences.KEY_BT_ADDRESS, null))
        rule.onNodeWithText("Избран: Скенер 1 (00:11:22:33:44:55)").assertExists()
    }
}
