/*
 * Switches the detail view to another reference document. It first publishes the chosen index and
 * reference with any error cleared, then fetches that document's lines and publishes them along
 * with their latest userRealTime. Every update is a copy of the state captured at launch, not of
 * an earlier emission.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

import android.content.Context
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.util.SaleComparison
import kotlinx.coroutines.CoroutineScope

internal class SaleWatchViewModelShiftDetailOrderClosure(
    private val onLoaded: (SaleWatchDetailState) -> Unit,
    private val current: SaleWatchDetailState,
    private val newIndex: Int,
    private val orderRef: Pair<Int, Int>,
    private val context: Context,
    private val viewModel: SaleWatchViewModel,
    private val row: SaleWatchRow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This first update leaves orderLines and loading untouched, so the previous reference's
        // lines stay on screen while the new ones load.
        onLoaded(
            current.copy(
                orderIndex = newIndex,
                orderOperationType = orderRef.first,
                orderDocumentNumber = orderRef.second,
                error = null
            )
        )
        try {
            RetrofitClient.init(context)
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val objectId = prefs.getInt("object_id", -1)
            val service = RetrofitClient.getApiService()
            val refLines =
                viewModel.fetchDocumentLines(service, orderRef.first, orderRef.second, objectId)
            onLoaded(
                current.copy(
                    orderLines = refLines,
                    loading = false,
                    orderDocumentNumber = orderRef.second,
                    orderOperationType = orderRef.first,
                    orderIndex = newIndex,
                    orderUserRealTime = SaleComparison.maxUserRealTime(refLines),
                    error = null
                )
            )
        } catch (e: Exception) {
            // This state is built from current, so the index and reference shown return to their
            // values from before the shift. If the exception has no message, the text is built
            // from the stream's lowercased reference label.
            onLoaded(
                current.copy(
                    loading = false,
                    error = e.message
                        ?: "Грешка при зареждане на ${row.stream.referenceLabel.lowercase()}та."
                )
            )
        }
    }
}
