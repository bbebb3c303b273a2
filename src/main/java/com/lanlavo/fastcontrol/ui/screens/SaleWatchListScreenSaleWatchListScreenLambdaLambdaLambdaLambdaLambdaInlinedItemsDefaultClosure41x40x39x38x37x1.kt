package com.lanlavo.fastcontrol.ui.screens

/** Default content type: no type for any item. */
object SaleWatchListScreenSaleWatchListScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure41x40x39x38x37x1 : (Any?) -> Any? {
    /**
     * Null for every row means all rows share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
