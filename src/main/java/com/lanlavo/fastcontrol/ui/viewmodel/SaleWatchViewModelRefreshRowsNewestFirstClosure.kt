/*
 * Sorts watch rows by their sale's userRealTime string in descending order. A missing time is
 * compared as empty and sorts last.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

internal class SaleWatchViewModelRefreshRowsNewestFirstClosure : Comparator<SaleWatchRow> {
    override fun compare(a: SaleWatchRow, b: SaleWatchRow): Int {
        return compareValues(b.sale.userRealTime ?: "", a.sale.userRealTime ?: "")
    }
}
