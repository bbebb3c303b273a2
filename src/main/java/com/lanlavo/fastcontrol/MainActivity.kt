package com.lanlavo.fastcontrol

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.ui.theme.FastControlTheme
import com.lanlavo.fastcontrol.util.AppThemeMode
import com.lanlavo.fastcontrol.util.AppUserPreferences
import com.lanlavo.fastcontrol.util.RequestStartupRuntimePermissions
import com.lanlavo.fastcontrol.util.WatchPreferences
import com.lanlavo.fastcontrol.watch.SaleWatchMonitorService

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The network client is initialised before anything else so later calls in this activity
        // find it ready.
        RetrofitClient.init(this)
        WatchPreferences.cleanupStaleAcks(this)
        consumeOpenSaleAck(intent)

        enableEdgeToEdge()
        setContent {
            RequestStartupRuntimePermissions()
            // Theme mode is read from preferences once and then held in state, so changes from the
            // root update the theme without rereading preferences.
            var themeMode by remember {
                mutableStateOf(AppThemeMode.fromPrefs(AppUserPreferences.prefs(this)))
            }
            FastControlTheme(themeMode = themeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    FastControlRoot(
                        activity = this,
                        onThemeModeChange = { themeMode = it }
                    )
                }
            }
        }
    }

    /**
     * The intent is stored with setIntent so later reads of intent see the newest one, then its
     * sale ack is consumed as in onCreate.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumeOpenSaleAck(intent)
    }

    /**
     * Only a non-blank sale key triggers an ack; a missing signature is passed as an empty string
     * rather than skipping the ack.
     */
    private fun consumeOpenSaleAck(intent: android.content.Intent?) {
        val key = intent?.getStringExtra("sale_key").orEmpty()
        if (key.isNotBlank()) {
            val sig = intent?.getStringExtra("sale_sig").orEmpty()
            SaleWatchMonitorService.ack(this, key, sig)
        }
    }

    /**
     * The monitor service is stopped first, because finishing the task alone leaves it running.
     */
    fun exitAppCompletely() {
        SaleWatchMonitorService.stop(this)
        finishAndRemoveTask()
    }
}
