package com.lanlavo.fastcontrol.ui.screens

import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow

class SaleWatchListScreenSaleWatchListScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure41x40x39x38x37x3(
    private val contentType: (SaleWatchRow) -> Any?,
    private val items: List<SaleWatchRow>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items; the type comes from the row at that index.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
