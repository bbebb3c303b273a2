/*
 * Holds one tint for each quantity comparison outcome the indicator shows.
 */
package com.lanlavo.fastcontrol.util

import androidx.compose.ui.graphics.Color

internal data class QtyIndicatorColors(
    val match: Color,
    val warning: Color,
    val moderate: Color,
    val severe: Color
)
