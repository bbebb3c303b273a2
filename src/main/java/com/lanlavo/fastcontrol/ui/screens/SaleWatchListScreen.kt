/*
 * Shows today's watched sale documents as a list of cards, colored by how well each sale matches,
 * with a filter panel above. The screen reads rows, loading state, error, last refresh time and
 * the mismatch alert from SaleWatchViewModel flows, and starts polling when it enters composition.
 * Rows pass through WatchPreferences.matchesVisualization for the chosen visualization before they
 * are listed. New keys in the visible set scroll the list to the top. Errors and mismatch alerts
 * share one snackbar host, and a severe alert also vibrates and rings twice before the alert is
 * dismissed in the view model.
 */
package com.lanlavo.fastcontrol.ui.screens

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchViewModel
import com.lanlavo.fastcontrol.util.QtyMatchStatusIcon
import com.lanlavo.fastcontrol.util.QtyMatchTick
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import com.lanlavo.fastcontrol.util.qtyMatchTickForSaleLevel
import kotlinx.coroutines.launch

/**
 * Top-level list screen. The view model supplies the data, and the caller handles back navigation
 * and opening a row's detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaleWatchListScreen(
    objectName: String,
    onBack: () -> Unit,
    onOpenDetail: (SaleWatchRow) -> Unit,
    viewModel: SaleWatchViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows by viewModel.rows.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val lastRefreshAt by viewModel.lastRefreshAt.collectAsState()
    val mismatchAlert by viewModel.mismatchAlert.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Read from preferences only on first composition. After that only the panel changes it, and
    // the panel writes both this state and the preference so the two stay in step.
    var visualization by remember { mutableStateOf(WatchPreferences.visualization(ctx)) }
    // Recomputed only when rows or the visualization change, and keeps the rows whose matchLevel
    // passes the stored visualization.
    val visibleRows = remember(rows, visualization) {
        rows.filter { WatchPreferences.matchesVisualization(it.matchLevel, visualization) }
    }

    val listState = rememberLazyListState()
    // Null means no list has been seen yet, so the first set of rows never triggers a scroll.
    var lastKeys by remember { mutableStateOf<Set<String>?>(null) }

    // The Unit key runs this once per entry into composition. The value it returns is the effect's
    // cleanup, which runs when the screen leaves composition.
    DisposableEffect(Unit) {
        viewModel.startPolling(ctx)
        SaleWatchListScreenStopPollingOnDisposeClosure(viewModel)
    }

    LaunchedEffect(visibleRows) {
        // Uses the same key format as rowKey in the LazyColumn below, so change both together.
        // Rows with equal keys collapse into one set entry.
        val keys = visibleRows.map { "${it.stream.name}-${it.sale.operationType}-${it.sale.documentNumber}" }.toSet()
        val prev = lastKeys
        lastKeys = keys
        // Scrolls whenever any visible key is new, wherever that row sits. Example: prev {A,B} and
        // keys {C,A,B} gives C not in prev, so the list scrolls to item 0. Keys {A} after a
        // removal are all in prev, so there is no scroll, and the first emission, with prev null,
        // never scrolls.
        val prepended = prev != null && !keys.all { it in prev } && visibleRows.isNotEmpty()
        if (prepended) {
            listState.animateScrollToItem(0)
        }
    }

    // Keyed on the message itself, so the same error text emitted again does not show a second
    // snackbar. A different error cancels this effect while its snackbar is still suspended.
    LaunchedEffect(error) {
        error?.let { snackbarHostState.showSnackbar(it) }
    }

    LaunchedEffect(mismatchAlert) {
        // A null alert does nothing, and that includes the null that follows dismissMismatchAlert.
        val a = mismatchAlert ?: return@LaunchedEffect
        val isSevere = a.matchLevel == SaleMatchLevel.SevereMismatch
        val prefix = if (isSevere) "⚠ >10% " else "⚠ "
        // A null partner name becomes an empty string, so the message then starts with " · ".
        val msg = prefix + (a.sale.partnerName ?: "") + " · " +
            a.stream.documentLabel + " " + a.sale.documentNumber
        // showSnackbar suspends until the snackbar is dismissed or times out, so the vibration and
        // the dismissal run only afterwards. If mismatchAlert changes first, this effect is
        // cancelled and neither step runs for the old alert.
        snackbarHostState.showSnackbar(msg)
        if (isSevere) vibrateAndBeepSevere(ctx)
        viewModel.dismissMismatchAlert()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Проследяване")
                        // A blank objectName falls back to a default label, and a null
                        // lastRefreshAt shows a dash.
                        Text(
                            (objectName.ifBlank { "Обект" }) + " · днес · обновено " + (lastRefreshAt ?: "—"),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletons.SaleWatchListScreenKt.backIconLambda)
                },
                actions = {
                    // Две икони една под друга.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        IconButton(
                            onClick = { viewModel.refresh(ctx) },
                            content = ComposableSingletons.SaleWatchListScreenKt.refreshIconLambda,
                        )
                        // acknowledgeAllCurrent returns a count n, which the snackbar then
                        // reports. The snackbar is launched in the screen's scope because onClick
                        // cannot suspend. enabled checks rows, not visibleRows, so the button
                        // stays active even when the filter hides every row.
                        IconButton(
                            onClick = {
                                val n = viewModel.acknowledgeAllCurrent(ctx)
                                scope.launch(
                                    block = SaleWatchListScreenMarkAllSnackbarClosure(snackbarHostState, n),
                                )
                            },
                            enabled = rows.isNotEmpty(),
                            content = ComposableSingletons.SaleWatchListScreenKt.doneAllIconLambda,
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // A selection updates the local state, which refilters visibleRows at once, and also
            // persists the choice.
            VisualizationPanel(
                selected = visualization,
                onSelected = {
                    visualization = it
                    WatchPreferences.setVisualization(ctx, it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )
            Box(modifier = Modifier.fillMaxSize()) {
                // The order matters. The spinner shows only while loading with no rows, so a
                // refresh over existing rows keeps the list on screen. An empty rows list and an
                // empty filtered list get separate messages.
                when {
                    loading && rows.isEmpty() -> {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                    rows.isEmpty() -> {
                        Text(
                            text = "Няма документи за днес (според избраните потоци).",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    visibleRows.isEmpty() -> {
                        Text(
                            text = "Няма документи за избраната визуализация.",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    else -> {
                        LazyColumn(
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Must match the key built for lastKeys above. Stable keys let
                            // LazyColumn keep item identity across refreshes, and LazyColumn
                            // requires every key in the list to be unique.
                            val rowKey: (SaleWatchRow) -> Any = {
                                "${it.stream.name}-${it.sale.operationType}-${it.sale.documentNumber}"
                            }
                            // The count comes from visibleRows.size, and the key, content type and
                            // content are all built from the same visibleRows list, so they index
                            // the same rows.
                            @Suppress("UNCHECKED_CAST")
                            items(
                                visibleRows.size,
                                SaleWatchListScreenItemsKeyClosure(
                                    rowKey,
                                    visibleRows,
                                ),
                                SaleWatchListScreenItemsContentTypeClosure(
                                    SaleWatchListScreenItemsDefaultContentTypeClosure,
                                    visibleRows,
                                ),
                                composableLambdaInstance(
                                    802480018,
                                    true,
                                    SaleWatchListScreenItemClosure(
                                        visibleRows,
                                        onOpenDetail,
                                    ),
                                ).asComposable(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Три сегментни бутона над списъка: показвай всички / скрий точните / само &gt;10% отклонение.
 * Всеки бутон показва иконите на нивата на съвпадение, които остават видими.
 */
@Composable
private fun VisualizationPanel(
    selected: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list order fixes the left-to-right order of the segments.
    val options = listOf(
        WatchPreferences.VIZ_SHOW_ALL to "Показвай всички",
        WatchPreferences.VIZ_HIDE_EXACT to "Скрий точните",
        WatchPreferences.VIZ_SEVERE_ONLY to "Показвай само над 10% отклонение",
    )
    val shape = RoundedCornerShape(10.dp)
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .height(36.dp)
            .clip(shape)
            .border(
                width = 1.dp,
                color = colorScheme.outline.copy(alpha = 0.35f),
                shape = shape,
            ),
    ) {
        // Each segment takes an equal share of the width through weight(1f) and highlights itself
        // when its key equals selected.
        options.forEach { (key, label) ->
            val isSelected = selected == key
            val bgColor = if (isSelected) {
                colorScheme.primaryContainer.copy(alpha = 0.55f)
            } else {
                colorScheme.surfaceVariant.copy(alpha = 0.25f)
            }
            // The icons list the match ticks that stay visible under each option, and they must
            // agree with WatchPreferences.matchesVisualization. Any unknown key falls through to
            // the full set, the same as VIZ_SHOW_ALL.
            val ticks: List<QtyMatchTick> = when (key) {
                WatchPreferences.VIZ_HIDE_EXACT -> listOf(
                    QtyMatchTick.Moderate,
                    QtyMatchTick.Severe,
                )
                WatchPreferences.VIZ_SEVERE_ONLY -> listOf(
                    QtyMatchTick.Severe,
                )
                else -> listOf(
                    QtyMatchTick.Match,
                    QtyMatchTick.Moderate,
                    QtyMatchTick.Severe,
                )
            }
            // The segment shows only icons, so the label is supplied as its content description. A
            // click reports the option key, not the label.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(bgColor)
                    .semantics { contentDescription = label }
                    .clickable { onSelected(key) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
            ) {
                ticks.forEach { t ->
                    QtyMatchStatusIcon(
                        tick = t,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

/** Цветове на реда по [com.lanlavo.fastcontrol.util.SaleMatchLevel]. */
@Composable
internal fun SaleWatchRowCard(row: SaleWatchRow, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Dark mode is judged from the theme's background luminance, not from a system setting.
    val isDark = cs.background.luminance() < 0.5f
    // Only SevereMismatch gets a tinted container, and every other level uses surfaceVariant.
    val containerColor = when (row.matchLevel) {
        SaleMatchLevel.SevereMismatch -> {
            if (isDark) Color(0xFF3A1F1F) else Color(0xFFFFEBEE)
        }
        else -> cs.surfaceVariant
    }
    // Used as an expression with no else branch, so this when must name every SaleMatchLevel, and
    // a new level needs a color here. NoOrder and NoPartner share the neutral theme color.
    val textColor = when (row.matchLevel) {
        SaleMatchLevel.Exact -> if (isDark) Color(0xFF69F0AE) else Color(0xFF1B5E20)
        SaleMatchLevel.MinorMismatch -> if (isDark) Color(0xFFFFB300) else Color(0xFFF57C00)
        SaleMatchLevel.SevereMismatch -> if (isDark) Color(0xFFEF9A9A) else Color(0xFFB71C1C)
        SaleMatchLevel.NoOrder, SaleMatchLevel.NoPartner -> cs.onSurfaceVariant
    }
    // Uses the same tick mapping whose icons the visualization panel shows, so a card's icon
    // matches the filter icons.
    val tick = qtyMatchTickForSaleLevel(row.matchLevel)
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = textColor),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = row.stream.documentLabel + " " + row.sale.documentNumber,
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both a null partner name and a blank one fall back to the placeholder label.
                Text(
                    text = (row.sale.partnerName ?: "").ifBlank { "Без партньор" },
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // formatWhen turns the raw time into a short display string or a dash.
                Text(
                    text = formatWhen(row.sale.userRealTime),
                    color = textColor.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                QtyMatchStatusIcon(tick = tick)
                // String.format uses the default locale, so 12.5 shows as "12.50" or "12,50"
                // depending on the device. A null total would need a nullable type, which
                // documentTotal is not here.
                Text(
                    text = String.format("%.2f", row.sale.documentTotal) + " лв.",
                    color = textColor,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Trims the input and returns a dash for null or blank input. Otherwise it replaces every 'T' with
 * a space and keeps at most 16 characters, so "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM".
 * Shorter strings pass through whole.
 */
private fun formatWhen(raw: String?): String {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return "—"
    return s.replace('T', ' ').take(16)
}

private fun vibrateAndBeepSevere(context: Context) {
    // Any exception, such as a missing service or a failed ringtone lookup, is swallowed, so an
    // alert can never crash the screen.
    runCatching {
        // Waveform timings in milliseconds, alternating off and on and starting with off: three
        // pulses of 500, 500 and 800 ms separated by 200 ms gaps, 2200 ms in all. The -1 passed
        // below means the pattern plays once without repeating.
        val pattern = longArrayOf(0, 500, 200, 500, 200, 800)
        // From API 31, the vibrator comes from VibratorManager, and a null manager or vibrator
        // simply skips the vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(VibratorManager::class.java)
            vm?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
        // With no default notification sound, the uri is null and both rings are skipped while the
        // vibration still runs.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (uri != null) {
            RingtoneManager.getRingtone(context, uri)?.play()
            // second ring after short delay — use Handler
            val mainLoop = Handler(Looper.getMainLooper())
            // The delayed ring runs 650 ms later on the main looper, after the outer runCatching
            // has already returned, so it needs its own runCatching. Each ring gets a new Ringtone
            // instance.
            mainLoop.postDelayed(
                {
                    runCatching { RingtoneManager.getRingtone(context, uri)?.play() }
                },
                650,
            )
        }
    }
}
