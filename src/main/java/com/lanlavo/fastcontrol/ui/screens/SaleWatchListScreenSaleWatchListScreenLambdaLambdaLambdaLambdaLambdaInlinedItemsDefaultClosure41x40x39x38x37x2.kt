package com.lanlavo.fastcontrol.ui.screens

import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow

class SaleWatchListScreenSaleWatchListScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure41x40x39x38x37x2(
    private val key: (SaleWatchRow) -> Any,
    private val items: List<SaleWatchRow>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items; the key comes from the row, not its position.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
