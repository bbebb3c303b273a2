package com.lanlavo.fastcontrol.ui.screens

import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow

class SaleWatchListScreenItemsContentTypeClosure(
    private val contentType: (SaleWatchRow) -> Any?,
    private val items: List<SaleWatchRow>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; the type comes from the row at that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
