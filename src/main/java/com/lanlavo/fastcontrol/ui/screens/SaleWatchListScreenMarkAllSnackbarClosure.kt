package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class SaleWatchListScreenMarkAllSnackbarClosure(
    private val snackbar: SnackbarHostState,
    private val n: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Zero gets its own message so the snackbar never reads "0 документа"; the scope is
        // unused.
        val message = if (n == 0) {
            "Няма документи за отметане."
        } else {
            "Отметнати $n документа до момента."
        }
        snackbar.showSnackbar(message)
    }
}
