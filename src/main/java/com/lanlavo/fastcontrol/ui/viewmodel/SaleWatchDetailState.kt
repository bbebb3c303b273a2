/*
 * Holds the sale card's lines, match level and current position among linked orders, with loading
 * and error status, while derived flags decide whether order navigation and markers are allowed.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.model.WatchStream
import com.lanlavo.fastcontrol.util.SaleMatchLevel

/** Состояние карточки продажи в Вотчере. */
data class SaleWatchDetailState(
    val saleLines: List<OperationDTO> = emptyList(),
    val orderLines: List<OperationDTO> = emptyList(),
    val matchLevel: SaleMatchLevel = SaleMatchLevel.NoOrder,
    /** (orderOperationType, orderDocumentNumber) от последнего к первому. */
    val orderRefs: List<Pair<Int, Int>> = emptyList(),
    val orderIndex: Int = 0,
    val orderDocumentNumber: Int? = null,
    val orderOperationType: Int = WatchStream.Sales.referenceOperationType,
    val orderUserRealTime: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
) {
    /**
     * A higher index is an older order, so with three refs indices 0 and 1 can go older but 2
     * cannot, and empty refs block both directions.
     */
    val canGoOlderOrder: Boolean get() = orderRefs.isNotEmpty() && orderIndex < orderRefs.lastIndex
    val canGoNewerOrder: Boolean get() = orderRefs.isNotEmpty() && orderIndex > 0
    /**
     * Markers show only for the newest order at index 0, and also when no refs exist.
     */
    val markersEnabled: Boolean get() = orderIndex == 0
}
