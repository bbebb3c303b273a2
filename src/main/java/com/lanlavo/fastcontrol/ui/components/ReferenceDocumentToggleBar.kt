/*
 * Draws a rounded, outlined two-segment bar that switches a split view between a main document and
 * a reference document. The left segment always shows the main label and calls onShowMainDocument.
 * The right segment shows the reference label; when both older and newer callbacks are given, it
 * also places stepper buttons on either side of that label, enabled by canGoOlder and canGoNewer.
 * Whichever segment matches referencePaneVisible gets the stronger primaryContainer tint. The bar
 * keeps no state of its own, so callers must pass the updated visibility back in after each
 * callback.
 */
package com.lanlavo.fastcontrol.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Полоса переключения между основным и эталонным документом в split-view.
 * Опциональный [mainSubtitle] / [referenceSubtitle] — вторая строка (метаданные).
 */
@Composable
fun ReferenceDocumentToggleBar(
    referencePaneVisible: Boolean,
    onShowMainDocument: () -> Unit,
    onShowReference: () -> Unit,
    mainLabel: String,
    referenceLabel: String,
    mainSubtitle: String? = null,
    referenceSubtitle: String? = null,
    onOlderReference: (() -> Unit)? = null,
    onNewerReference: (() -> Unit)? = null,
    canGoOlder: Boolean = false,
    canGoNewer: Boolean = false
) {
    val colorScheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    // Steppers appear only when both callbacks are non-null; if only one is supplied, the plain
    // reference segment is drawn and canGoOlder and canGoNewer have no effect.
    val showMatchStepper = onOlderReference != null && onNewerReference != null
    // Both segments share one height, so a subtitle on either side makes the whole bar taller. For
    // example, mainSubtitle "" and referenceSubtitle "v2" give 56dp, and two null subtitles give
    // 48dp.
    val barHeight = if (!mainSubtitle.isNullOrBlank() || !referenceSubtitle.isNullOrBlank()) {
        56.dp
    } else {
        48.dp
    }
    // The clip comes before the border and the children's backgrounds, so the segment fills are
    // cut to the same 10dp corners as the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(barHeight)
            .clip(shape)
            .border(1.dp, colorScheme.outline.copy(alpha = 0.35f), shape)
    ) {
        // The main segment is highlighted when the reference pane is hidden. Its weight of 1f
        // splits the width evenly with the right segment.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    if (!referencePaneVisible) {
                        colorScheme.primaryContainer.copy(alpha = 0.55f)
                    } else {
                        colorScheme.surfaceVariant.copy(alpha = 0.25f)
                    }
                )
                .clickable(onClick = onShowMainDocument)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because it is decorative; the label text next to
            // it carries the meaning.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(4.dp))
            DualLineLabel(mainLabel, mainSubtitle)
        }
        if (showMatchStepper) {
            // In the stepper layout the tint covers the whole segment, but only the central label
            // column switches to the reference. Taps on either side go to the steppers instead of
            // changing the pane.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(
                        if (referencePaneVisible) {
                            colorScheme.primaryContainer.copy(alpha = 0.55f)
                        } else {
                            colorScheme.surfaceVariant.copy(alpha = 0.25f)
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The two weighted boxes share the width left over by the label column. This keeps
                // the label centred and each 40dp stepper centred in its own half.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // The callback is invoked with ?.invoke because its type is still nullable,
                    // although showMatchStepper already ensures it is non-null on this path.
                    StepperHitTarget(
                        label = "\u2212",
                        enabled = canGoOlder,
                        onClick = { onOlderReference?.invoke() }
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clickable(onClick = onShowReference)
                        .padding(horizontal = 2.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DualLineLabel(referenceLabel, referenceSubtitle)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    StepperHitTarget(
                        label = "+",
                        enabled = canGoNewer,
                        onClick = { onNewerReference?.invoke() }
                    )
                }
            }
        } else {
            // This layout mirrors the left segment: the whole area is clickable, and the arrow
            // sits on the outer edge after the label.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(
                        if (referencePaneVisible) {
                            colorScheme.primaryContainer.copy(alpha = 0.55f)
                        } else {
                            colorScheme.surfaceVariant.copy(alpha = 0.25f)
                        }
                    )
                    .clickable(onClick = onShowReference)
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DualLineLabel(referenceLabel, referenceSubtitle)
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

@Composable
private fun DualLineLabel(title: String, subtitle: String?) {
    // Both lines are limited to a single line with ellipsis, so long text cannot push the label
    // past the fixed bar height.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Null, empty and whitespace-only subtitles are skipped, using the same blank check that
        // chooses the bar height.
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun StepperHitTarget(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // A disabled target is drawn at 35% opacity and ignores taps, but it still takes its 40dp
    // width, so the layout does not shift when stepping becomes possible.
    Box(
        modifier = Modifier
            .width(40.dp)
            .fillMaxHeight()
            .alpha(if (enabled) 1f else 0.35f)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = colorScheme.onSurface
        )
    }
}
