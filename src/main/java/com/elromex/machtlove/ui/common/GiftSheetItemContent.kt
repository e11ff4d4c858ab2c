package com.elromex.machtlove.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.data.Gift

import kotlinx.coroutines.CoroutineScope

/**
 * Grid item body for one gift tile, which receives its position in items and the composer through
 * the invoke arguments.
 */
class GiftSheetItemContent(
    private val items: List<Gift>,
    private val onSent: (Gift) -> Unit,
    private val meState: State<Me?>,
    private val scope: CoroutineScope,
    private val toUserId: Int,
    private val callId: Int?,
    private val liveId: Int?,
    private val onDismiss: () -> Unit,
    private val show: (GiftAnimType) -> Unit,
    private val sendingState: MutableState<Int?>,
    private val noCoinsState: MutableState<Boolean>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(item: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Bits 1–2 of changed describe item. When they are 0 the caller gave no stability info, so
        // compare now and record 4 (changed) or 2 (same).
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // Index uses the next bit pair (shifted by 3), hence 32 and 16 instead of 4 and 2.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // When both parameters are known unchanged, the tile is skipped unless recomposition is
        // forced.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // index comes from the grid and is expected to stay within items.size.
            val gift = items[index]
            composer.startReplaceGroup(-2020215247)
            sourceInformation(composer, "CN(g)*133@5996L11,134@6105L1021,149@7150L421,132@5906L1665:Components.kt#rd3ofk")
            val shape = RoundedCornerShape(16.dp)
            val surfaceVariant = MaterialTheme.getColorScheme(composer, 6).surfaceVariant
            // Gift tiles can't be clicked while a send is in progress
            val enabled = sendingState.value == null
            sourceInformationMarkerStart(composer, -203709842, "CC(remember):Components.kt#9igjgp")
            val inputsChanged = composer.changed(meState) or composer.changedInstance(gift) or
                composer.changedInstance(scope) or composer.changed(toUserId) or
                composer.changed(callId) or composer.changed(liveId)
            val invalid = composer.changed(onSent) or inputsChanged or composer.changed(onDismiss) or
                composer.changed(show)
            var remembered = composer.rememberedValue()
            // Composer.Empty marks the first composition. Otherwise the stored handler is reused,
            // so the clickable modifier keeps the same lambda instance.
            if (invalid || remembered === Composer.Empty) {
                remembered = GiftSheetItemClick(
                    gift, scope, meState, noCoinsState, sendingState, toUserId, callId,
                    liveId, onSent, onDismiss, show,
                )
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            Surface(
                modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
                shape = shape,
                color = surfaceVariant,
                content = rememberComposableLambda(-1064994676, true, GiftSheetItemSurface(gift, sendingState), composer, 54),
                composer = composer,
                `$changed` = 12582912,
                `$default` = 120,
            )
            // Must pair with startReplaceGroup above on every path that executes the body.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing changed, so the previously emitted tile is kept as is.
        composer.skipToGroupEnd()
    }
}
