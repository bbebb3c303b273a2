/*
 * Runs the license check into the shared gate state, keeping the previous outcome visible until
 * the new one arrives.
 */
package com.lanlavo.fastcontrol

import androidx.compose.runtime.MutableState
import com.lanlavo.fastcontrol.update.LicenseCheckOutcome
import com.lanlavo.fastcontrol.update.LicenseGate
import kotlinx.coroutines.CoroutineScope

/** Проверява лиценза; при грешка го блокира. */
internal class MainActivityFastControlRootRecheckClosure(
    private val activity: MainActivity,
    private val gate: MutableState<LicenseCheckOutcome?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        gate.value =
            try {
                LicenseGate.checkLicense(activity)
            } catch (e: Exception) {
                // Any exception, even one with no message, becomes a blocked outcome instead of
                // propagating.
                LicenseCheckOutcome.LicenseBlocked(e.message ?: "Грешка при проверка на лиценза.")
            }
    }
}
