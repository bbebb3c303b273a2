/*
 * Sorts document metadata newest first by comparing userRealTime strings in descending order. A
 * missing time is compared as an empty string, which places it last.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO

internal class SaleWatchViewModelRefreshMetasNewestFirstClosure :
    Comparator<SaleDocumentMetaDTO> {
    override fun compare(a: SaleDocumentMetaDTO, b: SaleDocumentMetaDTO): Int {
        return compareValues(b.userRealTime ?: "", a.userRealTime ?: "")
    }
}
