package com.lanlavo.fastcontrol.ui.viewmodel

import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastcontrol.data.model.WatchStream
import com.lanlavo.fastcontrol.util.SaleMatchLevel

/** Строка списка в Вотчере. */
data class SaleWatchRow(
    val sale: SaleDocumentMetaDTO,
    val matchLevel: SaleMatchLevel,
    val stream: WatchStream = WatchStream.Sales,
    val orderDocumentNumber: Int? = null,
    val orderOperationType: Int = stream.referenceOperationType,
    val contentSignature: String = "",
)
