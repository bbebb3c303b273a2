/*
 * Shows SaleWatchDetailScreen for sale 1001 of partner 10, with a real SaleWatchViewModel loading
 * that partner's type 19 orders from FakeManager. The first test opens the screen on order 501 and
 * checks the sale side, the order side and the stored acknowledgement. It then steps back to order
 * 500. The second starts from an order with no lines and expects the screen to fall back to the
 * nearest older one.
 */
package com.lanlavo.fastcontrol.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastcontrol.FakeManager
import com.lanlavo.fastcontrol.FakeManager.Companion.line
import com.lanlavo.fastcontrol.await
import com.lanlavo.fastcontrol.awaitText
import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastcontrol.ui.screens.SaleWatchDetailScreen
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchViewModel
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J7, behind the licence gate: the detail of a sale against the partner's orders. */
@RunWith(AndroidJUnit4::class)
class SaleWatchDetailScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val manager = FakeManager()
    /**
     * The total matches the sale lines below: 12 × 2.0 + 3 × 2.0 = 30.0, since every line from
     * FakeManager.line has price 2.0.
     */
    private val sale = SaleDocumentMetaDTO(
        operationType = 2,
        documentNumber = 1001,
        partnerId = 10,
        partnerName = "Партньор 10",
        userRealTime = "2026-12-18 10:00:00",
        documentTotal = 30.0,
    )

    @Before
    fun setUp() {
        // Order 501 differs from the sale on good 1 (10 against 12), while order 500 holds exactly
        // the sale's quantities, 12 and 3.
        manager.lines += listOf(
            line(19, 500, 10, 1, 12.0, "2026-12-10 09:00:00"),
            line(19, 500, 10, 2, 3.0, "2026-12-10 09:00:00"),
            line(19, 501, 10, 1, 10.0, "2026-12-17 09:00:00"),
            line(19, 501, 10, 2, 3.0, "2026-12-17 09:00:00"),
            line(2, 1001, 10, 1, 12.0, "2026-12-18 10:00:00"),
            line(2, 1001, 10, 2, 3.0, "2026-12-18 10:00:00"),
        )
        manager.start()
    }

    @After
    fun tearDown() = manager.shutdown()

    /**
     * The row comes in as SevereMismatch; the screen is expected to show its own level for the
     * order it compares against.
     */
    private fun show(orderNumber: Int) = rule.setContent {
        SaleWatchDetailScreen(
            row = SaleWatchRow(sale, SaleMatchLevel.SevereMismatch, orderDocumentNumber = orderNumber),
            onBack = {},
            viewModel = SaleWatchViewModel(),
        )
    }

    @Test
    fun showsBothSidesWithTheLevelTogglesAndStepsToAnOlderOrder() {
        show(501)
        rule.awaitText("Разминаване >10%")
        // Against order 501, the sale's 12.000 appears once for good 1, and the order's 10.000 is
        // shown as the compared amount.
        rule.onAllNodesWithText("Кол: 12.000").assertCountEquals(1)
        rule.onNodeWithText("Поръчка: 10.000").assertExists()
        // The signature is built from the total, time, level and per-good quantities {1: 12.0, 2:
        // 3.0}. Opening the screen must already have acknowledged the sale under it.
        val signature = WatchPreferences.contentSignature(30.0, sale.userRealTime, SaleMatchLevel.SevereMismatch, mapOf(1 to 12.0, 2 to 3.0))
        assertTrue(WatchPreferences.isAckedForSignature(manager.context, "Sales-2-1001", signature))

        // Clicking the order header swaps the sides: the order's 10.000 becomes the row quantity
        // and the sale's 12.000 the comparison.
        rule.onNodeWithText("Поръчка 501").performClick()
        rule.onNodeWithText("Кол: 10.000").assertExists()
        rule.onNodeWithText("Продажба: 12.000").assertExists()

        // The minus-sign button steps to the older order, 500, whose lines load through the view
        // model, hence the awaits.
        rule.onNodeWithText("\u2212").performClick()
        rule.awaitText("Поръчка 500")
        rule.await { rule.onAllNodesWithText("Кол: 12.000").fetchSemanticsNodes().size == 1 }
        // Only the latest order gets level markers, so stepping back shows this note.
        rule.onNodeWithText("Маркерите са само за последната поръчка.").assertExists()
    }

    @Test
    fun aReferenceWithoutLinesGivesWayToTheNearestOneThatHasThem() {
        // The row's own order 503 has no lines; the nearest older one with lines is 500, and
        // the level is taken against it.
        show(503)
        rule.awaitText("Поръчка 500")
        // Order 500 holds exactly the sale's quantities, so the level shows a match although the
        // row arrived as SevereMismatch.
        rule.onNodeWithText("Съвпада").assertExists()
        rule.onNodeWithText("Поръчка: 12.000").assertExists()
    }
}
