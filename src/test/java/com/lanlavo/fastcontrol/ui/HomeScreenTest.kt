/*
 * Sets HomeScreen as the content of a real MainActivity. Its click callbacks record labels in a
 * list, and its exit callback calls the activity's exitAppCompletely. The single test checks that
 * the card and the settings icon fire their callbacks in that order. It then checks that exit
 * finishes the activity and stops the monitor service.
 */
package com.lanlavo.fastcontrol.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastcontrol.MainActivity
import com.lanlavo.fastcontrol.ui.screens.HomeScreen
import com.lanlavo.fastcontrol.watch.SaleWatchMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J5, behind the licence gate: the home screen as MainNav wires it to the activity. */
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun cardOpensTrackingIconOpensSettingsAndExitStopsTheMonitor() {
        // Each callback appends a label, so both the calls and their order can be checked with one
        // equality.
        val opened = mutableListOf<String>()
        rule.activity.setContent {
            HomeScreen(
                onSaleWatchClick = { opened += "sale_watch" },
                onSettingsClick = { opened += "settings" },
                onExitClick = { rule.activity.exitAppCompletely() },
            )
        }
        rule.onNodeWithText("Проследяване").performClick()
        rule.onNodeWithContentDescription("Настройки").performClick()
        assertEquals(listOf("sale_watch", "settings"), opened)

        // Matched as a substring, since the exit label may hold more text than this word.
        rule.onNodeWithText("Изход", substring = true).performClick()
        val activity = shadowOf(rule.activity)
        assertTrue(rule.activity.isFinishing)
        // The stop request the activity made is read back, and its component must name the monitor
        // service class.
        val stopped = activity.nextStoppedService
        assertEquals(SaleWatchMonitorService::class.java.name, stopped.component?.className)
    }
}
