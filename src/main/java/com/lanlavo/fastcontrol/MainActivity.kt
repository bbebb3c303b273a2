/*
 * Hosts the app's Compose UI and decides, before the main navigation appears, whether a manager IP
 * is configured and what the license check returns. onCreate initializes the network client and
 * ack storage, consumes any sale acknowledgment carried by the launching intent, then composes
 * FastControlRoot under a theme whose mode lives in Compose state and changes through a callback.
 * FastControlRoot keeps one nullable LicenseCheckOutcome: null shows a spinner, and each outcome
 * selects a first-run settings screen, a gate screen, or MainNav. Gate actions set the outcome
 * back to null and launch a recheck closure that is handed the same state holder. MainNav starts
 * the sale-watch service and routes between home, sale list, sale detail and settings, sharing one
 * view model and one selected row across those destinations.
 */
package com.lanlavo.fastcontrol

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.ui.screens.HomeScreen
import com.lanlavo.fastcontrol.ui.screens.SaleWatchDetailScreen
import com.lanlavo.fastcontrol.ui.screens.SaleWatchListScreen
import com.lanlavo.fastcontrol.ui.screens.SettingsScreen
import com.lanlavo.fastcontrol.ui.theme.FastControlTheme
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchViewModel
import com.lanlavo.fastcontrol.update.LicenseCheckOutcome
import com.lanlavo.fastcontrol.update.LicenseGate
import com.lanlavo.fastcontrol.util.AppThemeMode
import com.lanlavo.fastcontrol.util.AppUserPreferences
import com.lanlavo.fastcontrol.util.RequestStartupRuntimePermissions
import com.lanlavo.fastcontrol.util.WatchPreferences
import com.lanlavo.fastcontrol.watch.SaleWatchMonitorService
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The setup calls run before setContent, so everything composed afterwards, including the
     * license check, runs after the client init and the stale-ack cleanup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitClient.init(this)
        WatchPreferences.cleanupStaleAcks(this)
        // Handles the intent that created the activity; when a running activity is reused,
        // onNewIntent handles later intents instead.
        consumeOpenSaleAck(intent)

        enableEdgeToEdge()
        setContent {
            RequestStartupRuntimePermissions()
            // The theme mode is read from preferences only once, because it is remembered; later
            // changes arrive only through onThemeModeChanged, which recomposes FastControlTheme.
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
                        onThemeModeChanged = { themeMode = it }
                    )
                }
            }
        }
    }

    /**
     * setIntent replaces the stored intent so that later intent reads see the newest one, and the
     * sale ack is consumed for it as well.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumeOpenSaleAck(intent)
    }

    /**
     * A null intent or a missing key extra becomes an empty string through orEmpty, and a blank
     * key skips the ack. The signature is not checked: key "abc" with no signature extra calls
     * ack(this, "abc", "").
     */
    private fun consumeOpenSaleAck(intent: android.content.Intent?) {
        val key = intent?.getStringExtra(SaleWatchMonitorService.EXTRA_SALE_KEY).orEmpty()
        if (key.isNotBlank()) {
            val sig = intent?.getStringExtra(SaleWatchMonitorService.EXTRA_SALE_SIG).orEmpty()
            SaleWatchMonitorService.ack(this, key, sig)
        }
    }

    /**
     * The service is stopped before the task is finished and removed from recents; the home
     * screen's exit action calls this.
     */
    fun exitAppCompletely() {
        SaleWatchMonitorService.stop(this)
        finishAndRemoveTask()
    }
}

@Composable
fun FastControlRoot(
    activity: MainActivity,
    onThemeModeChanged: (AppThemeMode) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Computed once for the lifetime of this composable. A whitespace-only IP counts as missing,
    // since "  " trims to empty. Later edits to the preference do not update this value, so the
    // first-run save moves on by writing into gateState through its closure.
    val noManagerIpYet = remember {
        val e = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        (e.getString("manager_ip", "") ?: "").trim().isEmpty()
    }
    // Първо пускаме „менажиър IP“, после проверка на лиценза.
    val gateState = remember {
        // With no manager IP the state starts at NeedsManagerSettings; otherwise it starts at
        // null, which keeps the spinner up until the check finishes.
        mutableStateOf<LicenseCheckOutcome?>(
            if (noManagerIpYet) LicenseCheckOutcome.NeedsManagerSettings else null,
        )
    }
    // gate reads and writes gateState by delegation, while the state object itself goes to the
    // closures so that they can publish an outcome from their coroutines.
    var gate by gateState
    // Runs once per composition. On a first run it returns at once, so the license is checked only
    // after the settings are saved. Any exception becomes LicenseBlocked, carrying the exception
    // message or a fallback text when that message is null.
    LaunchedEffect(Unit) {
        if (noManagerIpYet) return@LaunchedEffect
        gate = try {
            LicenseGate.checkLicense(activity)
        } catch (e: Exception) {
            LicenseCheckOutcome.LicenseBlocked(
                e.message ?: "Грешка при проверка на лиценза.",
            )
        }
    }
    // Each outcome maps to exactly one screen, and every screen change goes through a write to
    // gate.
    when (val g = gate) {
        null -> {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
        // First-run flow with its own nav controller and a single settings destination. Back
        // finishes the activity, because nothing sits behind it, and saving launches the first-run
        // closure with gateState.
        LicenseCheckOutcome.NeedsManagerSettings -> {
            val bootNav = rememberNavController()
            NavHost(navController = bootNav, startDestination = "settings_boot") {
                composable("settings_boot") {
                    SettingsScreen(
                        onBack = { activity.finish() },
                        onSaved = {
                            scope.launch(block = MainActivityFastControlRootFirstRunSavedClosure(activity, gateState))
                        },
                        onThemeModeChanged = onThemeModeChanged,
                    )
                }
            }
        }
        is LicenseCheckOutcome.LicenseBlocked -> {
            // Both retry and a saved connection set gate to null first, so the spinner replaces
            // this gate while the recheck closure runs.
            LicenseBlockedGate(
                message = g.message,
                onThemeModeChanged = onThemeModeChanged,
                onRecheck = {
                    gate = null
                    scope.launch(block = MainActivityFastControlRootRecheckClosure(activity, gateState))
                },
                onConnectionSaved = {
                    gate = null
                    scope.launch(block = MainActivityFastControlRootRecheckClosure(activity, gateState))
                },
            )
        }
        is LicenseCheckOutcome.AppUpdateRequired -> {
            // Same reset-then-recheck pattern as the blocked gate, plus the update details and a
            // download action.
            AppUpdateRequiredGate(
                activity = activity,
                required = g,
                onThemeModeChanged = onThemeModeChanged,
                onRecheck = {
                    gate = null
                    scope.launch(block = MainActivityFastControlRootRecheckClosure(activity, gateState))
                },
                onConnectionSaved = {
                    gate = null
                    scope.launch(block = MainActivityFastControlRootRecheckClosure(activity, gateState))
                },
            )
        }
        is LicenseCheckOutcome.Ok -> MainNav(activity, onThemeModeChanged = onThemeModeChanged)
    }
}

/**
 * busy and err are shared with the download closure. While busy is true, the download and retry
 * buttons are disabled, but the settings button stays enabled.
 */
@Composable
private fun AppUpdateRequiredGate(
    activity: MainActivity,
    required: LicenseCheckOutcome.AppUpdateRequired,
    onThemeModeChanged: (AppThemeMode) -> Unit,
    onRecheck: () -> Unit,
    onConnectionSaved: () -> Unit,
) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Built from BuildConfig for the installed build and from the outcome for the required one;
    // for example, requiredVersionName "2.1" with code 21 gives "2.1 (code 21)".
    val installedLine =
        "${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE}, ${BuildConfig.VERSION_RELEASE_DATE})"
    val neededLine = "${required.requiredVersionName} (code ${required.requiredVersionCode})"
    NavHost(navController = nav, startDestination = "app_update") {
        composable("app_update") {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Налична е нова версия",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                        Text(
                            required.message,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                        Text(
                            "Инсталирана: $installedLine",
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                        Text(
                            "Изисквана от Мениджъра: $neededLine",
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The error line appears only when the download closure has set a non-null
                        // message.
                        val errLine = err.value
                        if (errLine != null) {
                            Text(
                                errLine,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // The closure receives the busy and err holders and reports progress and
                        // failure through them; the button label switches while busy is true.
                        Button(
                            enabled = !busy.value,
                            onClick = {
                                scope.launch(
                                    block = MainActivityAppUpdateRequiredGateDownloadClosure(activity, busy, err),
                                )
                            },
                        ) {
                            Text(if (busy.value) "Теглене…" else "Изтегли от Мениджъра")
                        }
                        OutlinedButton(
                            enabled = !busy.value,
                            onClick = onRecheck,
                        ) {
                            ComposableSingletons.retryOutlinedLabel(this)
                        }
                        OutlinedButton(
                            onClick = {
                                nav.navigate("settings")
                            },
                        ) {
                            ComposableSingletons.settingsOutlinedLabel(this)
                        }
                    }
                }
            }
        }
        // Saving pops back to the gate and then calls onConnectionSaved, which in FastControlRoot
        // resets gate and starts a recheck. Back only pops, so the gate stays as it is.
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onSaved = {
                    nav.popBackStack()
                    onConnectionSaved()
                },
                onThemeModeChanged = onThemeModeChanged,
            )
        }
    }
}

/**
 * Same structure as the update gate but without busy state, so retry is always enabled and a
 * second tap can launch another recheck.
 */
@Composable
private fun LicenseBlockedGate(
    message: String,
    onThemeModeChanged: (AppThemeMode) -> Unit,
    onRecheck: () -> Unit,
    onConnectionSaved: () -> Unit,
) {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "blocked") {
        composable("blocked") {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Достъпът е блокиран", fontWeight = FontWeight.Bold)
                        Text(message, textAlign = TextAlign.Center)
                        Button(onClick = { onRecheck() }) {
                            ComposableSingletons.retryButtonLabel(this)
                        }
                        OutlinedButton(onClick = { nav.navigate("settings") }) {
                            ComposableSingletons.settingsOutlinedLabelSecond(this)
                        }
                    }
                }
            }
        }
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onSaved = {
                    nav.popBackStack()
                    onConnectionSaved()
                },
                onThemeModeChanged = onThemeModeChanged,
            )
        }
    }
}

@Composable
private fun MainNav(
    activity: MainActivity,
    onThemeModeChanged: (AppThemeMode) -> Unit,
) {
    val nav = rememberNavController()
    // Remembered so that the same SharedPreferences handle is reused across recompositions.
    val prefs = remember { activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // Увеличава се при връщане от настройките, за да се прочете наново името на обекта.
    val settingsBump = remember { mutableIntStateOf(0) }
    // Keyed on settingsBump, so object_name is read again only when the counter changes; for
    // example, leaving settings moves it from 0 to 1 and the list gets the fresh name.
    val objectName = remember(settingsBump.intValue) {
        prefs.getString("object_name", "") ?: ""
    }
    // Holds the row picked in the list. It lives outside the NavHost so the detail destination can
    // read it without navigation arguments.
    val detailRow = remember { mutableStateOf<SaleWatchRow?>(null) }
    // Requested outside the NavHost, so the list and detail destinations get the same view model
    // instance.
    val saleWatchVm: SaleWatchViewModel = viewModel()

    // Starts the monitor service once, and only after the license outcome is Ok, because MainNav
    // is composed only then.
    LaunchedEffect(Unit) {
        SaleWatchMonitorService.start(activity)
    }

    BackHandler(enabled = false) {
        if (!nav.popBackStack()) {
            activity.moveTaskToBack(true)
        }
    }
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeScreen(
                onSaleWatchClick = { nav.navigate("sale_watch") },
                onSettingsClick = { nav.navigate("settings") },
                onExitClick = { activity.exitAppCompletely() },
            )
        }
        composable("sale_watch") {
            SaleWatchListScreen(
                objectName = objectName,
                onBack = { nav.popBackStack() },
                onOpenDetail = { row ->
                    detailRow.value = row
                    saleWatchVm.acknowledgeSale(activity, row)
                    nav.navigate("sale_detail")
                },
                viewModel = saleWatchVm,
            )
        }
        composable("sale_detail") {
            val row = detailRow.value
            // With no selected row the destination renders nothing and runs the missing-detail
            // closure once, with the nav controller.
            if (row == null) {
                LaunchedEffect(Unit, MainActivityMainNavMissingDetailClosure(nav))
            } else {
                SaleWatchDetailScreen(
                    row = row,
                    onBack = { nav.popBackStack() },
                    viewModel = saleWatchVm,
                )
            }
        }
        composable("settings") {
            // Both back and save bump the counter, so returning from settings by either path
            // re-reads the object name.
            SettingsScreen(
                onBack = {
                    settingsBump.intValue++
                    nav.popBackStack()
                },
                onSaved = {
                    settingsBump.intValue++
                    nav.popBackStack()
                },
                onThemeModeChanged = onThemeModeChanged,
            )
        }
    }
}
