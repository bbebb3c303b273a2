/*
 * Renders one row of a lazy list for a given index. It first works out whether its scope and index
 * arguments changed, then runs the body only when the composer says it should, and otherwise skips
 * the whole group. The body reads the row at that index and keeps one click callback in composer
 * memory across recompositions. It then draws a SaleWatchRowCard wired to that callback.
 */
package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lanlavo.fastcontrol.ui.viewmodel.SaleWatchRow

@OptIn(InternalComposeApi::class)
class SaleWatchListScreenItemClosure(
    private val items: List<SaleWatchRow>,
    private val onOpenDetail: (SaleWatchRow) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 0x6 hold the scope's state; when neither is set yet, the composer is asked, and 0x4
        // marks changed while 0x2 marks same.
        val changed1 =
            if (changed and 0x6 == 0) {
                changed or if (composer.changed(scope)) 0x4 else 0x2
            } else {
                changed
            }
        // Bits 0x30 do the same for the index. With changed = 0 and both arguments unchanged,
        // changed2 = 0x12; 0x12 and 0x93 is 0x12, not 0x92, so the body below still runs.
        val changed2 =
            if (changed and 0x30 == 0) {
                changed1 or if (composer.changed(index)) 0x20 else 0x10
            } else {
                changed1
            }
        if (composer.shouldExecute(changed2 and 0x93 != 0x92, changed2 and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, changed2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The index must lie within items, or this throws.
            val row = items[index]
            composer.startReplaceGroup(-648437157)
            sourceInformation(composer, "CN(row)*223@9773L21,223@9735L60:SaleWatchListScreen.kt#z6buum")
            // The callback is rebuilt only on first use or when onOpenDetail or row differs, so an
            // unchanged row hands the card the same lambda.
            val onOpenRow: () -> Unit =
                sourceInformationMarkerStart(composer, -298010815, "CC(remember):SaleWatchListScreen.kt#9igjgp")
                    .let { token ->
                        val invalid =
                            composer.changed(onOpenDetail) or
                                composer.changed(row)
                        var rememberedOnOpen = composer.rememberedValue()
                        if (invalid || rememberedOnOpen === Composer.Empty) {
                            rememberedOnOpen = { onOpenDetail(row) }
                            composer.updateRememberedValue(rememberedOnOpen)
                        }
                        rememberedOnOpen as () -> Unit
                    }.also {
                        sourceInformationMarkerEnd(composer)
                    }
            @Suppress("UNCHECKED_CAST")
            (composableLambdaInstance(-298010816, true, @Composable {
                SaleWatchRowCard(row = row, onClick = onOpenRow)
            }) as Function2<Composer, Int, Unit>).invoke(composer, 0)
            // This must pair with the startReplaceGroup above so the composer's groups stay
            // balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
