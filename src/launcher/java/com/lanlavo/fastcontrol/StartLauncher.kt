package com.lanlavo.fastcontrol

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command's launcher, not a test: it does the host's part under Robolectric and no
 * more. It saves the connection as the settings screen would (127.0.0.1 and the stand-in's port
 * from -Dmanager.port, or nothing), launches MainActivity, waits while the root gate settles and
 * prints the texts on the screen. It asserts nothing and lives outside src/test (profile "start").
 */
@RunWith(AndroidJUnit4::class)
class StartLauncher {
    // A queued dispatcher keeps the effects on the main thread, as a device does: an unconfined
    // one resumes the root's licence check on the IO thread it came back on and composes there.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // A device always has an ANDROID_ID; Robolectric's host leaves it unset.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c0ffee0ddba11")
        val port = System.getProperty("manager.port").orEmpty()
        if (port.isNotBlank()) {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("manager_ip", "127.0.0.1")
                .putString("manager_port", port)
                .commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Settled: something is on the screen and the gate's spinner is gone.
            compose.waitUntil(30_000) {
                screenTexts().isNotEmpty() &&
                    compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                        .fetchSemanticsNodes().isEmpty()
            }
            val texts = screenTexts()
            println("---- FastControl screen ----")
            texts.forEach { println(it) }
            println("----------------------------")
        }
    }

    private fun screenTexts() =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ) + node.children.flatMap { texts(it) }
}
