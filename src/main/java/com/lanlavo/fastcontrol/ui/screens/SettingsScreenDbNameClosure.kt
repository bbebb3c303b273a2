/*
 * A suspending call that reads the ip and port states when it is invoked and returns the manager
 * database name fetched for them, or null.
 */
package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastcontrol.util.SettingsDiagnostics

import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenDbNameClosure(
    private val ip: MutableState<String>,
    private val port: MutableState<String>
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        SettingsDiagnostics.fetchManagerDatabaseName(ip.value, port.value)
}
