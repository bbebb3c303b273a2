/*
 * Turns raw timestamp strings into comparable text, sums positive quantities per item id, and
 * grades how sale quantities match order quantities. Callers typically run qtyByGoodId on each
 * side, pass both maps to compare, then show levelLabel. Timestamps are compared as plain strings
 * after normalization.
 */
package com.lanlavo.fastcontrol.util

import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.model.WatchStream
import kotlin.math.abs
import kotlin.math.max

/** Compares sales lines to order lines by goodId. */
object SaleComparison {

  fun normalizeUserRealTime(raw: String?): String {
    // Null input gives "". Example: "yyyy-MM-ddTHH:mm:ss.fff+02:00" becomes "yyyy-MM-dd HH:mm:ss".
    var s = raw?.trim()?.replace('T', ' ') ?: return ""
    if (s.isBlank()) return ""
    val dotIdx = s.indexOf('.')
    if (dotIdx >= 0) s = s.substring(0, dotIdx)
    val offsetIdx = s.indexOf('+')
    if (offsetIdx >= 0) s = s.substring(0, offsetIdx)
    if (s.endsWith("Z", ignoreCase = true)) s = s.dropLast(1)
    return s.trim()
  }

  /** UI shows dd.mm.yyyy HH:mm */
  fun formatUserRealTimeDisplay(raw: String?): String {
    val normalized = normalizeUserRealTime(raw)
    // Assumes the yyyy-MM-dd HH:mm layout at fixed positions. Shorter text is returned unchanged.
    if (normalized.length < 16) return normalized
    val year = normalized.substring(0, 4)
    val month = normalized.substring(5, 7)
    val day = normalized.substring(8, 10)
    val time = normalized.substring(11, 16)
    return "$day.$month.$year $time"
  }

  fun maxUserRealTime(lines: List<OperationDTO>): String? =
    lines
      .map { normalizeUserRealTime(it.userRealTime) }
      .filter { it.isNotEmpty() }
      .maxOrNull()

  /** Latest document among groups by userRealTime. */
  fun latestDocumentRefByUserRealTime(
    lines: List<OperationDTO>
  ): Pair<Int, Int>? {
    // Returns the (operationType, documentNumber) key of the group with the greatest normalized
    // time, or null for an empty list.
    val grouped = lines.groupBy { it.operationType to it.documentNumber }
    return grouped.maxByOrNull { (_, group) ->
      group.maxOf { normalizeUserRealTime(it.userRealTime) }
    }?.key
  }

  /**
   * Rows with a missing or non-positive itemId or quantity are dropped, so itemId is non-null at
   * the `!!`.
   */
  fun qtyByGoodId(lines: List<OperationDTO>): Map<Int, Double> =
    lines
      .filter { (it.itemId ?: 0) > 0 && (it.quantity ?: 0.0) > 0 }
      .groupBy { it.itemId!! }
      .mapValues { (_, rows) -> rows.sumOf { it.quantity ?: 0.0 } }

  fun compare(
    saleQtyByGood: Map<Int, Double>,
    orderQtyByGood: Map<Int, Double>
  ): SaleMatchLevel {
    if (orderQtyByGood.isEmpty()) return SaleMatchLevel.NoOrder

    var hasMinorDiff = false
    var maxRatio = 0.0

    // The union of ids, so an item present on only one side is still checked.
    val allIds = saleQtyByGood.keys + orderQtyByGood.keys
    for (id in allIds) {
      val saleQty = saleQtyByGood[id] ?: 0.0
      val orderQty = orderQtyByGood[id] ?: 0.0
      if (orderQty <= 0.000000001 && saleQty <= 0.000000001) continue
      // An item on one side only counts as a full ratio of 1.0, which always exceeds the 10%
      // threshold.
      if (orderQty <= 0.000000001 || saleQty <= 0.000000001) {
        hasMinorDiff = true
        maxRatio = 1.0
        continue
      }
      val diff = abs(saleQty - orderQty)
      if (diff < 0.000001) continue
      hasMinorDiff = true
      // The ratio is relative to the order quantity. Sale 11 against order 10 gives 0.1, a minor
      // mismatch. Sale 12 gives 0.2, a severe one.
      maxRatio = max(maxRatio, diff / orderQty)
    }

    if (!hasMinorDiff) return SaleMatchLevel.Exact
    return if (maxRatio > SEVERE_THRESHOLD) SaleMatchLevel.SevereMismatch
    else SaleMatchLevel.MinorMismatch
  }

  fun levelLabel(
    level: SaleMatchLevel,
    stream: WatchStream = WatchStream.Sales
  ): String =
    when (level) {
      SaleMatchLevel.Exact -> "Съвпада"
      SaleMatchLevel.MinorMismatch -> "Разминаване"
      SaleMatchLevel.SevereMismatch -> "Разминаване >10%"
      SaleMatchLevel.NoOrder -> stream.noReferenceLabel
      SaleMatchLevel.NoPartner -> "Без партньор"
    }

  private const val SEVERE_THRESHOLD = 0.10
}
