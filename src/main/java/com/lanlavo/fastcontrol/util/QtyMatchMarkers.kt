package com.lanlavo.fastcontrol.util

import kotlin.math.abs

/** Отметка сравнения количества из продажи и из заказа по товару. */
object QtyMatchMarkers {
    fun tickForGood(
        goodId: Int,
        saleByGood: Map<Int, Double>,
        orderByGood: Map<Int, Double>
    ): QtyMatchTick {
        if (goodId <= 0) return QtyMatchTick.None
        if (orderByGood.isEmpty() && saleByGood.isEmpty()) return QtyMatchTick.None
        val s = saleByGood[goodId] ?: 0.0
        val o = orderByGood[goodId] ?: 0.0
        // Below 1e-9 a quantity counts as absent; absent on both sides gives no mark, on one side
        // only gives Severe, which also keeps the division below off zero.
        if (s <= 1e-9 && o <= 1e-9) return QtyMatchTick.None
        if (s <= 1e-9 || o <= 1e-9) return QtyMatchTick.Severe
        val diff = abs(s - o)
        if (diff < 1e-6) return QtyMatchTick.Match
        // Относительное отклонение продажи от заказа.
        val rel = diff / o
        return if (rel <= 0.05) {
            QtyMatchTick.Warning
        } else if (rel <= 0.10) {
            QtyMatchTick.Moderate
        } else {
            QtyMatchTick.Severe
        }
    }
}
