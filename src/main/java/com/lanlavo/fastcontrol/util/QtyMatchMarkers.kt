/*
 * Compares sold and ordered quantities of a good and shows the outcome as a 22dp status marker.
 * tickForGood looks up both maps by good id and grades the gap into a QtyMatchTick.
 * qtyMatchTickForSaleLevel converts a SaleMatchLevel into the same ticks. QtyMatchStatusIcon draws
 * either result, picking one of two palettes from the theme background's luminance.
 */
package com.lanlavo.fastcontrol.util

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

/** Отметка сравнения количества из продажи и из заказа по товару. */
object QtyMatchMarkers {
    fun tickForGood(
        goodId: Int,
        saleByGood: Map<Int, Double>,
        orderByGood: Map<Int, Double>
    ): QtyMatchTick {
        if (goodId <= 0) return QtyMatchTick.None
        // Both maps empty means no marker, but if only one is empty, a good found in the other
        // falls through to Severe.
        if (orderByGood.isEmpty() && saleByGood.isEmpty()) return QtyMatchTick.None
        val s = saleByGood[goodId] ?: 0.0
        val o = orderByGood[goodId] ?: 0.0
        // Values at or below 1e-9, negatives included, count as absent. A good present on only one
        // side is Severe.
        if (s <= 1e-9 && o <= 1e-9) return QtyMatchTick.None
        if (s <= 1e-9 || o <= 1e-9) return QtyMatchTick.Severe
        val diff = abs(s - o)
        // Differences under 1e-6 count as equal, which absorbs floating-point rounding.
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

/**
 * MinorMismatch maps to Moderate, so this path never yields Warning.
 */
fun qtyMatchTickForSaleLevel(level: SaleMatchLevel): QtyMatchTick {
    return when (level) {
        SaleMatchLevel.Exact -> QtyMatchTick.Match
        SaleMatchLevel.MinorMismatch -> QtyMatchTick.Moderate
        SaleMatchLevel.SevereMismatch -> QtyMatchTick.Severe
        SaleMatchLevel.NoOrder, SaleMatchLevel.NoPartner -> QtyMatchTick.None
    }
}

@Composable
private fun qtyIndicatorColors(): QtyIndicatorColors {
    // Background luminance below 0.5 selects the dark-background palette.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) {
        QtyIndicatorColors(
            match = Color(0xFF69F0AE),
            warning = Color(0xFFFFD54F),
            moderate = Color(0xFFFFB300),
            severe = Color(0xFFEF9A9A)
        )
    } else {
        QtyIndicatorColors(
            match = Color(0xFF1B5E20),
            warning = Color(0xFFFB8C00),
            moderate = Color(0xFFF57C00),
            severe = Color(0xFFB71C1C)
        )
    }
}

@Composable
private fun SolidStopSquareIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(22.dp)) {
        // The square's side is 78% of the shorter canvas edge. At 22dp that is about 17.2dp,
        // centred with about 2.4dp on each side.
        val inset = min(size.width, size.height) * 0.78f
        val l = (size.width - inset) / 2f
        val t = (size.height - inset) / 2f
        drawRect(
            color = tint,
            topLeft = Offset(l, t),
            size = Size(inset, inset)
        )
    }
}

@Composable
fun QtyMatchStatusIcon(tick: QtyMatchTick, modifier: Modifier = Modifier) {
    val c = qtyIndicatorColors()
    when (tick) {
        // An empty spacer of icon size keeps the slot width when no marker is shown.
        QtyMatchTick.None -> Spacer(modifier = modifier.size(22.dp))
        QtyMatchTick.Match -> Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "Съвпада",
            modifier = modifier.size(22.dp),
            tint = c.match
        )
        // Warning and Moderate share one icon and differ only in tint and description.
        QtyMatchTick.Warning -> Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "До 5% отклонение",
            modifier = modifier.size(22.dp),
            tint = c.warning
        )
        QtyMatchTick.Moderate -> Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "5–10% отклонение",
            modifier = modifier.size(22.dp),
            tint = c.moderate
        )
        QtyMatchTick.Severe -> SolidStopSquareIcon(
            tint = c.severe,
            modifier = modifier.size(22.dp)
        )
    }
}
