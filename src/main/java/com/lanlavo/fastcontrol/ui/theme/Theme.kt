/*
 * Wraps Compose content in MaterialTheme using the stock Material 3 light or dark color scheme,
 * chosen from the requested AppThemeMode.
 */
package com.lanlavo.fastcontrol.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.lanlavo.fastcontrol.util.AppThemeMode

private val LightColors = lightColorScheme()

private val DarkColors = darkColorScheme()

@Composable
fun FastControlTheme(
    themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM follows the device's dark-theme setting as read during composition, while DARK and
    // LIGHT force their scheme whatever the device uses.
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
