/*
 * Records a chosen Bluetooth scanner. It sets the name and address states, saves both to app
 * preferences under the scanner keys, then closes the dialog.
 */
package com.lanlavo.fastcontrol.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastcontrol.util.AppUserPreferences
import com.lanlavo.fastcontrol.util.ScannerPreferences

internal class SettingsScreenBluetoothSelectClosure(
    private val name: String,
    private val mac: String?,
    private val context: Context,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val showScannerBtDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scannerBtName.value = name
        // Throws if mac is null; from here on mac is known to be non-null.
        scannerBtAddress.value = mac!!
        // Saving comes after the state updates, so a null mac has already thrown and nothing is
        // saved for it.
        AppUserPreferences.putString(context, ScannerPreferences.KEY_BT_NAME, name)
        AppUserPreferences.putString(context, ScannerPreferences.KEY_BT_ADDRESS, mac)
        showScannerBtDialog.value = false
    }
}
