/*
 * Shows a sale document's lines against its reference order, with a toggle between the two panes
 * and, when several orders are linked, arrows to step through them. The view model loads a
 * SaleWatchDetailState for the row and hands it back through a callback; the screen keeps that
 * state in local remembered state, and paging passes the current state back so the view model can
 * return the next one. Quantities are summed per good for both line lists, so each card can show
 * the other document's quantity and a match marker. The loading, error and empty states each take
 * the place of the list.
 */
package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.ui.components.ReferenceDocumentToggleBar
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchDetailState
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow
import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchViewModel
import com.lanlavo.fastcontrol.util.QtyMatchMarkers
import com.lanlavo.fastcontrol.util.QtyMatchStatusIcon
import com.lanlavo.fastcontrol.util.QtyMatchTick
import com.lanlavo.fastcontrol.util.SaleComparison

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaleWatchDetailScreen(
    row: SaleWatchRow,
    onBack: () -> Unit,
    viewModel: SaleWatchViewModel = viewModel(),
) {
    val context = LocalContext.current
    // False shows the sale lines and true shows the order lines; the toggle bar writes this flag.
    var showOrder by remember { mutableStateOf(false) }
    // The detail is kept locally rather than observed from the view model, so it changes only when
    // a load or shift callback assigns a new state.
    var detailState by remember { mutableStateOf(SaleWatchDetailState()) }
    val stream = row.stream

    // Keyed on row, so opening a different row cancels this effect and starts a fresh load.
    LaunchedEffect(row) {
        viewModel.loadDetail(context, row) { detailState = it }
    }

    // Both maps are rebuilt only when their line list changes, and both are always computed
    // because each card needs the opposite document's quantity whichever pane is shown.
    val saleQty = remember(detailState.saleLines) {
        SaleComparison.qtyByGoodId(detailState.saleLines)
    }
    val orderQty = remember(detailState.orderLines) {
        SaleComparison.qtyByGoodId(detailState.orderLines)
    }
    val lines = if (showOrder) detailState.orderLines else detailState.saleLines

    // Prefers the number from the loaded detail, then the row's own number, then a dash; for
    // example, with no loaded number and a row number of 1234, the label is the reference label
    // followed by 1234.
    val orderLabel = detailState.orderDocumentNumber?.let { number ->
        "${stream.referenceLabel} $number"
    } ?: row.orderDocumentNumber?.let { "${stream.referenceLabel} $it" }
        ?: "${stream.referenceLabel} —"

    // A blank formatted time becomes null, so no subtitle is passed for the sale.
    val saleUserRealTime = remember(row.sale.userRealTime) {
        SaleComparison.formatUserRealTimeDisplay(row.sale.userRealTime).takeIf { it.isNotBlank() }
    }
    val orderUserRealTime = detailState.orderUserRealTime
    // Uses the order's own time when the detail has one, and otherwise the latest time found on
    // the order lines.
    val orderTimeLabel = remember(orderUserRealTime, detailState.orderLines) {
        val raw = orderUserRealTime
            ?: SaleComparison.maxUserRealTime(detailState.orderLines)
        SaleComparison.formatUserRealTimeDisplay(raw).takeIf { it.isNotBlank() }
    }
    // Paging arrows only make sense with at least two linked orders; with one or none, null
    // callbacks are passed.
    val hasMultipleOrders = detailState.orderRefs.size > 1
    val saleLabel = "${stream.documentLabel} ${row.sale.documentNumber}"

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("${stream.documentLabel} ${row.sale.documentNumber}")
                        Text(
                            row.sale.partnerName.orEmpty(),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletons.SaleWatchDetailScreenKt.backIconLambda)
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The shift callbacks send the current detailState so the view model can work out the
            // position to move from; +1 steps to an older order and -1 to a newer one.
            ReferenceDocumentToggleBar(
                referencePaneVisible = showOrder,
                onShowMainDocument = { showOrder = false },
                onShowReference = { showOrder = true },
                mainLabel = saleLabel,
                referenceLabel = orderLabel,
                mainSubtitle = saleUserRealTime,
                referenceSubtitle = orderTimeLabel,
                onOlderReference = if (hasMultipleOrders) {
                    { viewModel.shiftDetailOrder(context, row, detailState, +1) { detailState = it } }
                } else {
                    null
                },
                onNewerReference = if (hasMultipleOrders) {
                    { viewModel.shiftDetailOrder(context, row, detailState, -1) { detailState = it } }
                } else {
                    null
                },
                canGoOlder = detailState.canGoOlderOrder,
                canGoNewer = detailState.canGoNewerOrder,
            )

            // The match level and marker note appear only after a load that finished without an
            // error.
            if (!detailState.loading && detailState.error == null) {
                val levelLabel = SaleComparison.levelLabel(detailState.matchLevel, stream)
                Text(
                    text = levelLabel,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
                // When markers are off, every card gets QtyMatchTick.None, and this note says
                // markers apply only to the latest reference document.
                if (!detailState.markersEnabled) {
                    Text(
                        text = "Маркерите са само за последната ${stream.referenceLabel.lowercase()}.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            when {
                // The branches are checked in order, so loading hides any error, and an error
                // hides the empty message and the list.
                detailState.loading -> {
                    CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp))
                }

                detailState.error != null -> {
                    Text(detailState.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                }

                // The message lowercases the label of whichever document is shown and appends a
                // fixed ending.
                lines.isEmpty() -> {
                    Text(
                        text = "Няма редове за ${
                            if (showOrder) stream.referenceLabel.lowercase() else stream.documentLabel.lowercase()
                        }та.",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }

                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The key includes the index, so two lines with the same item, code and
                        // quantity still get distinct keys.
                        items(
                            lines.size,
                            key = { "$it-${lines[it].itemId}-${lines[it].itemCode}-${lines[it].quantity}" },
                        ) { index ->
                            val line = lines[index]
                            // A line with no item id is looked up under id 0 in both quantity
                            // maps.
                            val itemId = line.itemId ?: 0
                            val tick = if (!detailState.markersEnabled) {
                                QtyMatchTick.None
                            } else {
                                QtyMatchMarkers.tickForGood(
                                    goodId = itemId,
                                    saleByGood = saleQty,
                                    orderByGood = orderQty,
                                )
                            }
                            // otherQty is null when the good is missing from the opposite
                            // document's map, and the card then leaves out the comparison line.
                            DetailLineCard(
                                line = line,
                                qty = line.quantity ?: 0.0,
                                otherQty = if (showOrder) saleQty[itemId] else orderQty[itemId],
                                otherLabel = if (showOrder) {
                                    stream.documentLabel
                                } else {
                                    stream.referenceLabel
                                },
                                tick = tick,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one line as a card: the item name and quantity on the left, an optional quantity from the
 * other document below them, and the match icon on the right.
 */
@Composable
private fun DetailLineCard(
    line: OperationDTO,
    qty: Double,
    otherQty: Double?,
    otherLabel: String,
    tick: QtyMatchTick,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the item code when the name is null or blank, and to empty text
                // when both are missing.
                Text(
                    line.itemName?.takeIf { it.isNotBlank() } ?: line.itemCode.orEmpty(),
                    fontWeight = FontWeight.Medium,
                )
                // Quantities are shown with three decimals, so 2.5 appears as 2.500, and the
                // separator follows the device's default locale.
                Text("Кол: ${"%.3f".format(qty)}", style = MaterialTheme.typography.bodySmall)
                otherQty?.let { other ->
                    Text(
                        "$otherLabel: ${"%.3f".format(other)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The icon sits outside the weighted column, so it keeps its size while the text takes
            // up the rest of the width.
            QtyMatchStatusIcon(tick = tick)
        }
    }
}
