/*
 * Draws one row of a lazy list of Bluetooth devices, given as name and address pairs, with the
 * name, the address and a radio button. The row and the radio button share one click handler, a
 * SettingsScreenBluetoothSelectClosure built from the shared state holders for the chosen
 * scanner's name and address and the dialog flag.
 */
package com.lanlavo.fastcontrol.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Serves as the item content of a lazy list, and i indexes into items, so it must lie within the
 * list's bounds.
 */
class SettingsScreenBluetoothItemClosure(
    private val items: List<Pair<String, String?>>,
    private val context: Context,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val showScannerBtDialog: MutableState<Boolean>,
    private val colors: ColorScheme
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val (name, address) = items[i]
        // The handler survives recompositions and is rebuilt only when name, address or context
        // change, while the state holders stay fixed for the closure's life.
        val onClick = remember(name, address, context) {
            SettingsScreenBluetoothSelectClosure(
                name, address, context, scannerBtName, scannerBtAddress, showScannerBtDialog
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    fontWeight = FontWeight.Medium
                )
                // Entries reaching this row need a non-null address, because the !! throws on
                // null.
                Text(
                    text = address!!,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Reading scannerBtAddress.value makes the row recompose on each change, so a stored
            // "11:22" checks only the row whose address is "11:22".
            val selected = scannerBtAddress.value == address
            // The radio button selects the entry as the row does.
            RadioButton(
                selected = selected,
                onClick = onClick
            )
        }
        // A divider follows every row, the last included.
        HorizontalDivider()
    }
}
