/*
 * Re-runs the license check, first clearing the shared gate state so observers see a pending null
 * while the suspend check runs.
 */
package com.lanlavo.fastcontrol

import androidx.compose.runtime.MutableState
import com.lanlavo.fastcontrol.update.LicenseCheckOutcome
import com.lanlavo.fastcontrol.update.LicenseGate
import kotlinx.coroutines.CoroutineScope

/** Нулира резултата и проверява лиценза наново. */
internal class MainActivityFastControlRootFirstRunSavedClosure(
    private val activity: MainActivity,
    private val gate: MutableState<LicenseCheckOutcome?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        gate.value = null
        // An exception thrown by the check propagates and leaves the gate null.
        gate.value = LicenseGate.checkLicense(activity)
    }
}
