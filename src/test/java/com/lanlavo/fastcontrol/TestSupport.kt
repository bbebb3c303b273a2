package com.lanlavo.fastcontrol

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.shadows.ShadowLooper

/**
 * Waits for [condition] while running the main looper too: Compose's waitUntil advances only its
 * own clock, and the app's work that comes back through Dispatchers.Main (the view model, the
 * settings' save) waits on the looper.
 */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(15_000) {
    ShadowLooper.idleMainLooper()
    condition()
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
