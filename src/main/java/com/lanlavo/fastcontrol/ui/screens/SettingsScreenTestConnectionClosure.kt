/*
 * Runs a manager API connection test against the current ip and port, and on a strong or partial
 * success fetches and saves the database name. Both network calls run on the IO dispatcher, while
 * state writes happen in the caller's context. Results are published to the states last: first the
 * identity tick, then the testing flag, then the message.
 */
package com.lanlavo.fastcontrol.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.lanlavo.fastcontrol.util.SettingsDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsScreenTestConnectionClosure(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val ip: MutableState<String>,
    private val port: MutableState<String>,
    private val apiTestStrongOk: MutableState<Boolean>,
    private val apiTestPartial: MutableState<Boolean>,
    private val managerDatabaseName: MutableState<String>,
    private val identityTick: MutableState<Int>,
    private val apiTesting: MutableState<Boolean>,
    private val apiTestMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val msg = withContext(Dispatchers.IO) {
            SettingsDiagnostics.pingManagerApi(ip.value, port.value, context)
        }
        // The diagnostic message is classified by the phrases it contains
        apiTestStrongOk.value = msg.contains("Връзката е ОК")
        apiTestPartial.value = msg.contains("Сървърът отговаря")
        // The database name is refreshed only when one of the two phrases matched, and a null
        // result is stored as an empty string.
        if (apiTestStrongOk.value || apiTestPartial.value) {
            val dbName = withContext(Dispatchers.IO) {
                SettingsDiagnostics.fetchManagerDatabaseName(ip.value, port.value)
            } ?: ""
            managerDatabaseName.value = dbName
            prefs.edit().putString("manager_db_name", dbName).apply()
        }
        // Bumped on every run that gets this far, whatever the test result.
        identityTick.value = identityTick.value + 1
        apiTesting.value = false
        apiTestMessage.value = msg
    }
}
