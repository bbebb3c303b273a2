/*
 * Holds four row-scoped composable lambdas that each render a single Text, used as button labels
 * by the gate screens in MainActivity; two pairs show identical text.
 */
package com.lanlavo.fastcontrol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val retryOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Опитай отново") }

    val settingsOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Настройки") }

    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Опитай отново") }

    val settingsOutlinedLabelSecond: @Composable RowScope.() -> Unit = { Text("Настройки") }
}
