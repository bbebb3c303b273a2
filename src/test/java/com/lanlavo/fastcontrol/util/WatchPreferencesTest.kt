/*
 * Checks the WatchPreferences rules kept in the active user's store from AppUserPreferences. These
 * cover acknowledgements, which are keyed by document key with a content signature and bound to
 * one day. They also cover the visualization filter, the refresh interval's range, and how
 * settings follow the active user. The user getter re-reads that store on each use, and tests
 * write its raw keys directly to set up older or stale states.
 */
package com.lanlavo.fastcontrol.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The stored rules of tracking: acks and signatures, visualization, interval, per-user settings. */
@RunWith(AndroidJUnit4::class)
class WatchPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val user get() = AppUserPreferences.prefs(context)

    @Test
    fun acksHoldOnlyForTheirSignatureAndOnlyForToday() {
        WatchPreferences.markAcked(context, "Sales-2-1", "sig-a")
        WatchPreferences.markAckedMany(context, mapOf("Sales-2-2" to "x=y"))
        // An ack counts only while the stored signature equals the one asked about, so changed
        // content alerts again.
        assertTrue(WatchPreferences.isAckedForSignature(context, "Sales-2-1", "sig-a"))
        assertFalse(WatchPreferences.isAckedForSignature(context, "Sales-2-1", "sig-b"))
        assertEquals("x=y", WatchPreferences.ackedSignatures(context)["Sales-2-2"])
        // Re-acknowledging without a signature keeps the stored one.
        WatchPreferences.markAcked(context, "Sales-2-1")
        assertTrue(WatchPreferences.isAckedForSignature(context, "Sales-2-1", "sig-a"))

        // Moving the stored ack day to yesterday makes the next cleanup drop every ack and report
        // true; a second cleanup finds nothing and reports false.
        user.edit().putString("watch_acked_day", LocalDate.now().minusDays(1).toString()).commit()
        assertTrue(WatchPreferences.cleanupStaleAcks(context))
        assertEquals(emptyMap<String, String>(), WatchPreferences.ackedSignatures(context))
        assertFalse(WatchPreferences.cleanupStaleAcks(context))
    }

    @Test
    fun oldAcksWithoutSignaturesStillCount() {
        // The older form, a set of keys without signatures, is read as acks with an empty
        // signature.
        user.edit()
            .putString("watch_acked_day", LocalDate.now().toString())
            .putStringSet("watch_acked_sale_keys", setOf("Sales-2-9"))
            .commit()
        assertEquals(mapOf("Sales-2-9" to ""), WatchPreferences.ackedSignatures(context))
    }

    @Test
    fun signaturesChangeWithContentButNotWithTheOrderOfGoods() {
        // The first two maps hold the same goods in a different insertion order and give equal
        // signatures; changing good 7's quantity changes the signature.
        val a = WatchPreferences.contentSignature(10.0, "t", SaleMatchLevel.SevereMismatch, linkedMapOf(7 to 2.0, 3 to 1.5))
        val b = WatchPreferences.contentSignature(10.0, "t", SaleMatchLevel.SevereMismatch, linkedMapOf(3 to 1.5, 7 to 2.0))
        assertEquals(a, b)
        assertFalse(a == WatchPreferences.contentSignature(10.0, "t", SaleMatchLevel.SevereMismatch, mapOf(3 to 1.5, 7 to 3.0)))
    }

    @Test
    fun visualizationAndIntervalStayInTheirRange() {
        // An unknown visualization value reads back as show-all.
        WatchPreferences.setVisualization(context, "bogus")
        assertEquals(WatchPreferences.VIZ_SHOW_ALL, WatchPreferences.visualization(context))
        assertFalse(WatchPreferences.matchesVisualization(SaleMatchLevel.Exact, WatchPreferences.VIZ_HIDE_EXACT))
        assertTrue(WatchPreferences.matchesVisualization(SaleMatchLevel.NoOrder, WatchPreferences.VIZ_HIDE_EXACT))
        assertFalse(WatchPreferences.matchesVisualization(SaleMatchLevel.MinorMismatch, WatchPreferences.VIZ_SEVERE_ONLY))

        // A stored 0 minutes reads back as 60,000 ms, that is one minute, and 500 minutes reads
        // back as 120.
        user.edit().putInt(WatchPreferences.KEY_REFRESH_MINUTES, 0).commit()
        assertEquals(60_000L, WatchPreferences.refreshIntervalMs(context))
        WatchPreferences.setRefreshIntervalMinutes(context, 500)
        assertEquals(120, WatchPreferences.refreshIntervalMinutes(context))
    }

    @Test
    fun settingsBelongToTheActiveUserAndScannersFallBackToTheOlderStore() {
        val appSettings = AppUserPreferences.legacyAppSettings(context)
        appSettings.edit().putString(ScannerPreferences.KEY_MODE, ScannerPreferences.MODE_CAMERA).commit()
        assertEquals(ScannerPreferences.MODE_CAMERA, ScannerPreferences.getMode(context))

        // The dark theme is saved for the current user. Switching user_id to 2 in the legacy store
        // selects another user, whose theme reads as SYSTEM.
        AppUserPreferences.putString(context, AppThemeMode.PREF_APP_THEME_MODE, "dark")
        appSettings.edit().putInt("user_id", 2).commit()
        assertEquals(AppThemeMode.SYSTEM, AppThemeMode.fromPrefs(AppUserPreferences.prefs(context)))
        // Scanner mode is read from the legacy store when the user has none; removing it there
        // gives MODE_NONE.
        appSettings.edit().remove(ScannerPreferences.KEY_MODE).commit()
        assertEquals(ScannerPreferences.MODE_NONE, ScannerPreferences.getMode(context))
        assertEquals(AppThemeMode.LIGHT, AppThemeMode.fromPrefValue("light"))
    }
}
