/*
 * Orders pairs by their second string in descending order; a null second value sorts after all
 * others.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

internal class SaleWatchViewModelListPartnerReferenceRefsByUserRealTimeInlinedSortedByDescendingClosure :
    Comparator<Pair<*, String?>> {
    override fun compare(a: Pair<*, String?>, b: Pair<*, String?>): Int {
        return compareValues(b.second, a.second)
    }
}
