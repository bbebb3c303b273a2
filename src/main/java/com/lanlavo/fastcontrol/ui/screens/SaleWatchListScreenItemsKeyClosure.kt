package com.lanlavo.fastcontrol.ui.screens

import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow

class SaleWatchListScreenItemsKeyClosure(
    private val key: (SaleWatchRow) -> Any,
    private val items: List<SaleWatchRow>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items; the key comes from the row, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
