package com.lanlavo.fastcontrol.ui.screens

/** Default content type: no type for any item. */
object SaleWatchListScreenItemsDefaultContentTypeClosure : (Any?) -> Any? {
    /**
     * Null for every row means all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
