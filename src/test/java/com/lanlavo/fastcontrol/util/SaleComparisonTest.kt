/*
 * Pins the pure rules of SaleComparison and QtyMatchMarkers on small maps of good id to quantity
 * and on FakeManager lines, with no Android or network involved.
 */
package com.lanlavo.fastcontrol.util

import com.lanlavo.fastcontrol.FakeManager.Companion.line
import com.lanlavo.fastcontrol.data.model.WatchStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The comparison rules behind the levels, ticks and times of the list, detail and monitor. */
class SaleComparisonTest {
    private fun level(sale: Map<Int, Double>, order: Map<Int, Double>) = SaleComparison.compare(sale, order)

    @Test
    fun levelsFollowTheLargestDeviationAgainstTheOrder() {
        assertEquals(SaleMatchLevel.NoOrder, level(mapOf(1 to 5.0), emptyMap()))
        assertEquals(SaleMatchLevel.Exact, level(mapOf(1 to 5.0, 2 to 1.0), mapOf(1 to 5.0, 2 to 1.0)))
        // 11 against 10 is a 10% deviation and stays minor; 11.5 against 10, a 15% deviation, is
        // severe.
        assertEquals(SaleMatchLevel.MinorMismatch, level(mapOf(1 to 11.0), mapOf(1 to 10.0)))
        assertEquals(SaleMatchLevel.SevereMismatch, level(mapOf(1 to 11.5), mapOf(1 to 10.0)))
        // A good on one side only is a full mismatch, whatever the rest.
        assertEquals(SaleMatchLevel.SevereMismatch, level(mapOf(1 to 10.0), mapOf(1 to 10.0, 2 to 1.0)))
        assertEquals("Без заявка", SaleComparison.levelLabel(SaleMatchLevel.NoOrder, WatchStream.Deliveries))
    }

    @Test
    fun quantitiesSumPerGoodAndSkipLinesWithoutAGoodOrAQuantity() {
        val lines = listOf(
            line(2, 1, 1, 7, 2.0, "t"),
            line(2, 1, 1, 7, 1.5, "t"),
            line(2, 1, 1, 0, 9.0, "t"),
            line(2, 1, 1, 8, 0.0, "t"),
        )
        // Good 7's two lines sum to 3.5. The line with good 0 and the line with quantity 0 are
        // both skipped.
        assertEquals(mapOf(7 to 3.5), SaleComparison.qtyByGoodId(lines))
    }

    @Test
    fun timesNormalizeFormatAndPickTheNewestDocument() {
        // Normalizing drops the T, the fraction and the offset without shifting the clock time.
        // The display form is day.month.year hour:minute, and null becomes empty.
        assertEquals("2024-05-01 10:30:15", SaleComparison.normalizeUserRealTime("2024-05-01T10:30:15.123+02:00"))
        assertEquals("01.05.2024 10:30", SaleComparison.formatUserRealTimeDisplay("2024-05-01T10:30:15Z"))
        assertEquals("", SaleComparison.normalizeUserRealTime(null))
        val lines = listOf(
            line(19, 500, 1, 1, 1.0, "2024-05-01 09:00:00"),
            line(19, 501, 1, 1, 1.0, "2024-05-02T08:00:00"),
            line(19, 499, 1, 1, 1.0, "2024-04-30 23:00:00"),
        )
        // The newest is chosen by normalized time, so 501's T-form stamp wins over the space-form
        // ones. The result is the pair of type and document number.
        assertEquals(19 to 501, SaleComparison.latestDocumentRefByUserRealTime(lines))
        assertNull(SaleComparison.latestDocumentRefByUserRealTime(emptyList()))
        assertEquals("2024-05-02 08:00:00", SaleComparison.maxUserRealTime(lines))
    }

    @Test
    fun ticksPerGoodMarkTheDeviationBands() {
        val order = mapOf(1 to 100.0, 2 to 100.0, 3 to 100.0, 4 to 100.0)
        val sale = mapOf(1 to 100.0, 2 to 104.0, 3 to 108.0, 4 to 120.0, 5 to 1.0)
        fun tick(good: Int) = QtyMatchMarkers.tickForGood(good, sale, order)
        // Against 100 each: 0% matches, 4% warns, 8% is moderate and 20% is severe. Good 5, on the
        // sale side only, is severe, and good 0, on neither side, has no tick.
        assertEquals(
            listOf(QtyMatchTick.None, QtyMatchTick.Match, QtyMatchTick.Warning, QtyMatchTick.Moderate, QtyMatchTick.Severe, QtyMatchTick.Severe),
            listOf(tick(0), tick(1), tick(2), tick(3), tick(4), tick(5)),
        )
        assertEquals(QtyMatchTick.Moderate, qtyMatchTickForSaleLevel(SaleMatchLevel.MinorMismatch))
    }
}
