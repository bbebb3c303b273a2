/*
 * Stops the view model's polling when the disposable effect that returned this result is disposed.
 */
package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchViewModel

class SaleWatchListScreenStopPollingOnDisposeClosure(
    private val viewModel: SaleWatchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPolling()
    }
}
