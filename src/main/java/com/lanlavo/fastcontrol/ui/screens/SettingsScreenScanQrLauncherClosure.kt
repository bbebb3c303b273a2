/*
 * Applies a connection read from a scanned manager QR code. It first asks the manager at the
 * parsed IP and port for its database name on the IO dispatcher. It then stores the result in the
 * shared database-name state. Finally it passes the parsed address and all of the screen's state
 * holders to saveAndCheck. Its invoke suspends, so it runs inside a coroutine.
 */
package com.lanlavo.fastcontrol.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.lanlavo.fastcontrol.util.ManagerQrParser
import com.lanlavo.fastcontrol.util.SettingsDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsScreenScanQrLauncherClosure internal constructor(
    private val parsed: ManagerQrParser.Result,
    private val managerDatabaseName: MutableState<String>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val qrScanError: MutableState<String>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val onConnectionSaved: () -> Unit,
    private val ip: MutableState<String>,
    private val port: MutableState<String>,
    private val identityTick: MutableState<Int>,
    private val qrApplying: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The database name is looked up on the manager before saving the scanned connection.
        val fetchedName = withContext(Dispatchers.IO) {
            // A null result from the lookup becomes an empty string through orEmpty.
            SettingsDiagnostics.fetchManagerDatabaseName(parsed.managerIp, parsed.managerPort)
        }.orEmpty()
        // Set before saveAndCheck, which receives this same state holder and so sees the fetched
        // name.
        managerDatabaseName.value = fetchedName
        saveAndCheck(
            scope,
            saving,
            message,
            qrScanError,
            prefs,
            context,
            onConnectionSaved,
            managerDatabaseName,
            ip,
            port,
            identityTick,
            qrApplying,
            parsed.managerIp,
            parsed.managerPort
        )
    }
}
