/*
 * Runs SaleWatchMonitorService under Robolectric's service controller against FakeManager and
 * inspects the notifications it posts through the shadow NotificationManager. Create posts the
 * foreground notification and starts polling. awaitPolls waits by counting meta requests, two per
 * cycle, while idling the main looper so posted work runs. Intents sent through startCommand drive
 * the acknowledge, acknowledge-all and stop actions, whose effects show both in the notifications
 * and in WatchPreferences. pollNow starts another cycle at once by calling the private startLoop,
 * so tests need not wait out the interval.
 */
package com.lanlavo.fastcontrol.watch

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastcontrol.FakeManager
import com.lanlavo.fastcontrol.FakeManager.Companion.line
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J8, behind the licence gate: the foreground monitor against the tests' Manager. */
@RunWith(AndroidJUnit4::class)
class SaleWatchMonitorServiceTest {
    private val manager = FakeManager()
    private val notifications get() = shadowOf(manager.context.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = manager.shutdown()

    /**
     * Only mismatch alerts carry this title, which separates them from the foreground
     * notification.
     */
    private fun mismatches() = notifications.allNotifications.filter { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Разминаване >10%" }

    /** The deliveries' meta is asked for after every sale has been weighed and notified. */
    private fun awaitPolls(polls: Int = 1) {
        val deadline = System.currentTimeMillis() + 15_000
        // Gives up silently after 15 seconds, so a missed poll shows up in a later failing
        // assertion, not here.
        while (manager.requests("/api/proxy/sales/meta") < 2 * polls && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun notifiesEachSevereMismatchOnceSkipsAckedContentAndHandlesItsActions() {
        // 1001 has 12 against 10, 20% off, and 1002 has 9 against 4; both are severe. 1003 has
        // 1.05 against 1, 5% off, which is minor and raises no alert.
        manager.lines += listOf(
            line(19, 501, 10, 1, 10.0, "2026-12-17 09:00:00"),
            line(2, 1001, 10, 1, 12.0, "2026-12-18 10:00:00"),
            line(19, 502, 11, 3, 4.0, "2026-12-17 11:00:00"),
            line(2, 1002, 11, 3, 9.0, "2026-12-18 11:00:00"),
            line(19, 503, 12, 5, 1.0, "2026-12-17 12:00:00"),
            line(2, 1003, 12, 5, 1.05, "2026-12-18 12:00:00"),
        )
        manager.start()
        // 1002 was acknowledged with the content it still has.
        val acked = WatchPreferences.contentSignature(18.0, "2026-12-18 11:00:00", SaleMatchLevel.SevereMismatch, mapOf(3 to 9.0))
        WatchPreferences.markAcked(manager.context, "Sales-2-1002", acked)

        val controller = Robolectric.buildService(SaleWatchMonitorService::class.java).create()
        val service = shadowOf(controller.get())
        assertEquals("Проследяване…", service.lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TEXT))

        awaitPolls()
        // Only 1001 alerts, since 1002's ack matches its content and 1003 is not severe.
        val alert = mismatches().single()
        assertEquals("Партньор 10 · Продажба 1001", alert.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The alert's content intent carries the sale key and the content signature that the ack
        // action must send back.
        val open = shadowOf(alert.contentIntent).savedIntent
        assertEquals("Sales-2-1001", open.getStringExtra(SaleWatchMonitorService.EXTRA_SALE_KEY))

        // Acknowledging with that key and signature cancels the alert and stores the ack for
        // exactly that content.
        controller.withIntent(
            Intent(SaleWatchMonitorService.ACTION_ACK)
                .putExtra(SaleWatchMonitorService.EXTRA_SALE_KEY, "Sales-2-1001")
                .putExtra(SaleWatchMonitorService.EXTRA_SALE_SIG, open.getStringExtra(SaleWatchMonitorService.EXTRA_SALE_SIG)),
        ).startCommand(0, 1)
        assertTrue(mismatches().isEmpty())
        assertTrue(WatchPreferences.isAckedForSignature(manager.context, "Sales-2-1001", open.getStringExtra(SaleWatchMonitorService.EXTRA_SALE_SIG)!!))

        // The stop action makes the service stop itself; destroy then ends the controller's
        // lifecycle.
        controller.withIntent(Intent(SaleWatchMonitorService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun ackAllReloadsTheStoredAcksAndCancelsTheirNotifications() {
        manager.lines += listOf(
            line(19, 501, 10, 1, 10.0, "2026-12-17 09:00:00"),
            line(2, 1001, 10, 1, 12.0, "2026-12-18 10:00:00"),
        )
        manager.start()
        val controller = Robolectric.buildService(SaleWatchMonitorService::class.java).create()
        awaitPolls()
        val sig = shadowOf(mismatches().single().contentIntent).savedIntent.getStringExtra(SaleWatchMonitorService.EXTRA_SALE_SIG)!!

        // Acks are written straight to the store, not through the service, so ACK_ALL must reload
        // them to know which alerts to cancel.
        WatchPreferences.markAckedMany(manager.context, mapOf("Sales-2-1001" to sig))
        controller.withIntent(Intent(SaleWatchMonitorService.ACTION_ACK_ALL)).startCommand(0, 1)
        assertTrue(mismatches().isEmpty())
        controller.destroy()
    }

    @Test
    fun withOrdersIn30DaysLeavesOutPartnersWithoutARecentReferenceAndEachCycleAsksAgain() {
        WatchPreferences.setTrackMode(manager.context, WatchPreferences.MODE_WITH_ORDERS_30D)
        manager.lines += listOf(
            line(19, 501, 10, 1, 10.0, "2026-12-17 09:00:00"),
            line(2, 1001, 10, 1, 12.0, "2026-12-18 10:00:00"),
            line(2, 1004, 40, 1, 12.0, "2026-12-18 10:30:00"),
        )
        manager.start()
        val controller = Robolectric.buildService(SaleWatchMonitorService::class.java).create()
        awaitPolls()

        // The start of the day 30 days back, in the same format the service sends as
        // user_real_time_from.
        val from = LocalDate.now().minusDays(30).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val checks = manager.urls("/api/proxy/operations").filter { it.queryParameter("user_real_time_from") != null }
        // Each partner with a sale in the data is checked for a recent reference, always with the
        // same lower bound.
        assertEquals(setOf("10", "40"), checks.map { it.queryParameter("partner_id") }.toSet())
        assertTrue(checks.all { it.queryParameter("user_real_time_from") == from })
        // Partner 40 has no reference, so its sale is not compared and its latest document is
        // never fetched.
        assertTrue(manager.urls("/api/proxy/operations/latest-document").none { it.queryParameter("partner_id") == "40" })
        assertEquals(1, mismatches().size)

        // Partner 40 gets an order, but its sale's lines fail to come: no mismatch yet.
        manager.lines += line(19, 504, 40, 1, 10.0, "2026-12-18 09:00:00")
        manager.failingDocuments += 1004
        pollNow(controller.get(), 2)
        assertEquals(1, mismatches().size)
        // Once they come, the next cycle weighs the sale again.
        manager.failingDocuments.clear()
        pollNow(controller.get(), 3)
        assertEquals(
            setOf("Партньор 10 · Продажба 1001", "Партньор 40 · Продажба 1004"),
            mismatches().map { it.extras.getString(NotificationCompat.EXTRA_TEXT) }.toSet(),
        )
        controller.destroy()
    }

    /** The loop's next cycle, now rather than after the set interval. */
    private fun pollNow(service: SaleWatchMonitorService, polls: Int) {
        // startLoop is private, so it is made accessible and invoked directly; awaitPolls then
        // waits for twice as many meta requests as polls, counted in total.
        SaleWatchMonitorService::class.java.getDeclaredMethod("startLoop").apply { isAccessible = true }.invoke(service)
        awaitPolls(polls)
    }
}
