/*
 * Drives the sale-watch list screen through Robolectric and Compose against FakeManager, whose
 * lines are seeded before each test and served once start runs. Each test either shows the screen
 * with the shared view model or calls refresh on it directly. It then waits with await or
 * awaitText for the asynchronous rows, error and loading state instead of asserting at once.
 * Levels are read straight off viewModel.rows, while clicks, texts and stored WatchPreferences
 * check what the screen and its callbacks do with them.
 */
package com.lanlavo.fastcontrol.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastcontrol.FakeManager
import com.lanlavo.fastcontrol.FakeManager.Companion.line
import com.lanlavo.fastcontrol.await
import com.lanlavo.fastcontrol.awaitText
import com.lanlavo.fastcontrol.ui.screens.SaleWatchListScreen
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchViewModel
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J6, behind the licence gate: today's list from the view model against the tests' Manager. */
@RunWith(AndroidJUnit4::class)
class SaleWatchListScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val manager = FakeManager()
    private val viewModel = SaleWatchViewModel()
    /**
     * Set by the onOpenDetail callback, so a click on a row can be checked without any navigation.
     */
    private var opened: SaleWatchRow? = null

    @Before
    fun setUp() {
        // Worked levels in this data: 1001 has 12 of good 1 for partner 10 against 10 earlier, 20%
        // off, so severe. 1002 has 4 against 4, so exact. 2001 has 19 of good 4 for partner 20
        // against 20, 5% off, so minor. 1003 is partner 30's only line, so it has no order.
        manager.lines += listOf(
            line(19, 501, 10, 1, 10.0, "2026-12-17 09:00:00"),
            line(2, 1001, 10, 1, 12.0, "2026-12-18 10:00:00"),
            line(19, 502, 11, 3, 4.0, "2026-12-17 11:00:00"),
            line(16, 1002, 11, 3, 4.0, "2026-12-18 11:00:00"),
            line(12, 601, 20, 4, 20.0, "2026-12-16 08:00:00"),
            line(1, 2001, 20, 4, 19.0, "2026-12-18 08:30:00"),
            line(2, 1003, 30, 5, 1.0, "2026-12-18 07:00:00"),
        )
        manager.start()
    }

    @After
    fun tearDown() = manager.shutdown()

    private fun show() = rule.setContent {
        SaleWatchListScreen(objectName = "Склад", onBack = {}, onOpenDetail = { opened = it }, viewModel = viewModel)
    }

    /**
     * Keyed by document number, so a document shown twice would keep only its last level in this
     * map.
     */
    private fun levels() = viewModel.rows.value.associate { it.sale.documentNumber to it.matchLevel }

    @Test
    fun listsTodaysSalesAndDeliveriesWithTheirLevelsAndAlertsTheMismatch() {
        show()
        rule.awaitText("⚠ >10% Партньор 10 · Продажба 1001")
        rule.onNodeWithText("Доставка 2001").assertExists()
        assertEquals(
            mapOf(
                1001 to SaleMatchLevel.SevereMismatch,
                1002 to SaleMatchLevel.Exact,
                2001 to SaleMatchLevel.MinorMismatch,
                1003 to SaleMatchLevel.NoOrder,
            ),
            levels(),
        )
        rule.onNodeWithText("Продажба 1002").performClick()
        assertEquals(1002, opened?.sale?.documentNumber)
    }

    @Test
    fun pollsAtTheSetIntervalAndMarksAllRead() {
        show()
        rule.await { levels().size == 4 }
        val before = manager.requests("/api/proxy/sales/meta")
        // Advances the main looper's clock by one minute to fire the next poll; one cycle adds two
        // meta requests, as the expected count shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        rule.await { manager.requests("/api/proxy/sales/meta") == before + 2 }

        rule.onNodeWithContentDescription("Отметни всички до момента").performClick()
        rule.awaitText("Отметнати 4 документа до момента.")
        // Acknowledging all stores one signature per visible row, keyed exactly as the view
        // model's rowKey builds it.
        assertEquals(viewModel.rows.value.map { viewModel.rowKey(it) }.toSet(), WatchPreferences.ackedSignatures(manager.context).keys)
    }

    @Test
    fun visualizationFilterIsStoredAndAckedContentRaisesNoAlert() {
        // A separate view model acknowledges today's four rows first, so the shown one loads
        // content that is already acked and must raise no alert.
        val acked = SaleWatchViewModel()
        acked.refresh(manager.context)
        rule.await { acked.rows.value.size == 4 }
        acked.acknowledgeAllCurrent(manager.context)

        show()
        rule.await { levels().size == 4 }
        rule.onNodeWithContentDescription("Показвай само над 10% отклонение").performClick()
        assertEquals(WatchPreferences.VIZ_SEVERE_ONLY, WatchPreferences.visualization(manager.context))
        rule.onNodeWithText("Продажба 1002").assertDoesNotExist()
        rule.onNodeWithText("Продажба 1001").assertExists()
        assertEquals(null, viewModel.mismatchAlert.value)
    }

    @Test
    fun trackModeErrorsAndEmptyStreamsShowTheirTexts() {
        WatchPreferences.setTrackMode(manager.context, WatchPreferences.MODE_WITH_ORDERS_30D)
        manager.failing += "/api/proxy/operations/latest-document"
        manager.failingDocuments += 1001
        viewModel.refresh(manager.context)
        // A failed fetch of a document's lines is an error, not a mismatch against no lines.
        rule.await { viewModel.error.value != null && !viewModel.loading.value }
        assertEquals("Грешка 500 при зареждане на документ 1001.", viewModel.error.value)

        manager.failingDocuments.clear()
        viewModel.refresh(manager.context)
        rule.await { levels().isNotEmpty() && !viewModel.loading.value }
        // The sale whose partner has no order in 30 days is left out, until the partner has one.
        assertEquals(setOf(1001, 1002, 2001), levels().keys)
        manager.lines += line(19, 503, 30, 5, 1.0, "2026-12-17 12:00:00")
        viewModel.refresh(manager.context)
        rule.await { 1003 in levels() }

        // The latest-document endpoint has kept failing since the start of this test, yet the
        // levels above still came; now the meta endpoint fails too, and the shown screen must
        // print its error.
        manager.failing += "/api/proxy/sales/meta"
        show()
        rule.awaitText("Грешка 500 при зареждане на", substring = true)

        // With both streams off there is nothing to fetch, so the error points to the settings
        // path and the empty-list text appears.
        WatchPreferences.setTrackSales(manager.context, false)
        WatchPreferences.setTrackDeliveries(manager.context, false)
        viewModel.refresh(manager.context)
        rule.await { viewModel.error.value?.contains("Настройки → Проследяване") == true }
        rule.onNodeWithText("Няма документи за днес (според избраните потоци).").assertExists()
    }
}
