/*
 * Loads the detail view for one watched sale. It fetches the sale's item lines and the partner's
 * reference documents, then looks for the nearest reference that has lines and compares quantities
 * per good. The result goes out through onLoaded, which is called once with a loading state and
 * then once more with either the full state or an error state. The content signature computed
 * along the way is sent to the monitor service as an acknowledgment and is also stored in the view
 * model's knownAlertSigs under the same row key.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

import android.content.Context
import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.util.SaleComparison
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import com.lanlavo.fastcontrol.watch.SaleWatchMonitorService
import kotlinx.coroutines.CoroutineScope

internal class SaleWatchViewModelLoadDetailClosure(
    private val onLoaded: (SaleWatchDetailState) -> Unit,
    private val context: Context,
    private val viewModel: SaleWatchViewModel,
    private val row: SaleWatchRow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is published before any setup or network call, so the caller shows progress even if
        // the very next step throws.
        onLoaded(SaleWatchDetailState(loading = true))
        try {
            RetrofitClient.init(context)
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // When no object id is stored, -1 is passed unchanged to every fetch below.
            val objectId = prefs.getInt("object_id", -1)
            val service = RetrofitClient.getApiService()

            val stream = row.stream
            val lines = viewModel.fetchDocumentLines(
                service,
                row.sale.operationType,
                row.sale.documentNumber,
                objectId
            )
            // A partner id of zero or below skips the partner lookup entirely, so the list starts
            // out empty.
            val orderRefs =
                if (row.sale.partnerId <= 0) emptyList()
                else viewModel.listPartnerReferenceRefsByUserRealTime(
                    service,
                    objectId = objectId,
                    partnerId = row.sale.partnerId,
                    stream = stream
                )
            // Puts the row's own order reference into the list when it is not already there, so
            // the search below can start from it.
            val effectiveOrderRefs = viewModel.ensureOrderRefPresent(
                docs = orderRefs,
                orderOperationType = row.orderOperationType,
                orderDocumentNumber = row.orderDocumentNumber
            )
            // Search from the row's own reference toward older entries for the first one with
            // item lines, then back toward newer ones: for refs [A, B, C] with start 1 the order is
            // B, C, A. With no reference document the comparison runs against an empty line list.
            val startIndex = effectiveOrderRefs.indexOfFirst {
                it.first == row.orderOperationType && it.second == row.orderDocumentNumber
            }.coerceAtLeast(0)
            // If indexOfFirst finds no match it returns -1, and coerceAtLeast turns that into a
            // start of 0. If no candidate has lines, refIndex keeps the start position and
            // refLines stays empty. If the list is empty, both ranges are empty and nothing is
            // fetched.
            var refIndex = startIndex
            var refLines = emptyList<OperationDTO>()
            for (candidate in (startIndex until effectiveOrderRefs.size) + (startIndex - 1 downTo 0)) {
                val ref = effectiveOrderRefs[candidate]
                refLines = viewModel.fetchDocumentLines(service, ref.first, ref.second, objectId)
                if (refLines.isNotEmpty()) {
                    refIndex = candidate
                    break
                }
            }
            // getOrNull gives null for an empty list. In that case the state falls back to the
            // stream's reference operation type and has no document number.
            val orderRef = effectiveOrderRefs.getOrNull(refIndex)
            // Without a partner, no quantity comparison is made and the level is fixed to
            // NoPartner.
            val level = if (row.sale.partnerId <= 0) {
                SaleMatchLevel.NoPartner
            } else {
                SaleComparison.compare(
                    SaleComparison.qtyByGoodId(lines),
                    SaleComparison.qtyByGoodId(refLines)
                )
            }
            // The signature combines the sale's total, its time, the match level and the
            // quantities of the sale lines. The reference lines are not part of it.
            val sig = WatchPreferences.contentSignature(
                documentTotal = row.sale.documentTotal,
                userRealTime = row.sale.userRealTime,
                matchLevel = level,
                saleQtyByGood = SaleComparison.qtyByGoodId(lines)
            )
            // Acknowledge the current content so the monitor does not alert on it again
            SaleWatchMonitorService.ack(context, viewModel.rowKey(row), sig)
            // The same signature is also kept in the view model's map under the same key as the
            // acknowledgment.
            viewModel.knownAlertSigs[viewModel.rowKey(row)] = sig
            onLoaded(
                SaleWatchDetailState(
                    saleLines = lines,
                    orderLines = refLines,
                    matchLevel = level,
                    orderRefs = effectiveOrderRefs,
                    orderIndex = refIndex,
                    orderDocumentNumber = orderRef?.second,
                    orderOperationType = orderRef?.first ?: stream.referenceOperationType,
                    orderUserRealTime = SaleComparison.maxUserRealTime(refLines),
                    loading = false
                )
            )
        } catch (e: Exception) {
            // Any exception from init, preferences or the fetches replaces the whole state with an
            // error. If the exception has no message, a fixed text is used instead.
            onLoaded(
                SaleWatchDetailState(
                    loading = false,
                    error = e.message ?: "Грешка при зареждане на детайли."
                )
            )
        }
    }
}
