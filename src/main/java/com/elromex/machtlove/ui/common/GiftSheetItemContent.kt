/*
 * Renders one tappable gift tile in a lazy grid and, on tap, either records that the user cannot
 * afford the gift or posts it to the API. GiftSheetItemContent finds the gift by index and hands
 * it to a GiftSheetItemClick, which it attaches to a clickable Surface. Both classes share
 * sendingState and noCoinsState with the caller. sendingState holds the id of the gift being sent
 * and disables the tiles while it is set, and noCoinsState holds the gift that could not be
 * afforded.
 */
package com.elromex.machtlove.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Gift
import com.elromex.machtlove.data.Me

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Grid item body for one gift tile, which receives its position in items through the invoke
 * arguments.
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
    private val show: (String) -> Unit,
    private val sendingState: MutableState<Int?>,
    private val noCoinsState: MutableState<Gift?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
            // index must lie in 0 until items.size, or this lookup throws.
            val gift = items[index]
            val shape = RoundedCornerShape(16.dp)
            val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
            // Gift tiles can't be clicked while a send is in progress
            val enabled = sendingState.value == null
            // The stored handler is reused while its inputs stay the same, so the clickable
            // modifier keeps the same lambda instance.
            val onClick = remember(meState, gift, scope, toUserId, callId, liveId, onSent, onDismiss, show) {
                // The handler reads meState and sendingState when tapped, not when it is
                // remembered, so the coin check always uses the current balance.
                GiftSheetItemClick(
                    gift, scope, meState, noCoinsState, sendingState, toUserId, callId,
                    liveId, onSent, onDismiss, show,
                )
            }
            Surface(
                modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
                shape = shape,
                color = surfaceVariant,
            ) {
                Column(
                    Modifier.padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(gift.emoji)
                    Text(gift.name)
                }
            }
    }
}

/**
 * Tap on one gift tile: without enough coins it offers a recharge (noCoinsState), otherwise it
 * sends the gift once.
 */
class GiftSheetItemClick(
    private val gift: Gift,
    private val scope: CoroutineScope,
    private val meState: State<Me?>,
    private val noCoinsState: MutableState<Gift?>,
    private val sendingState: MutableState<Int?>,
    private val toUserId: Int,
    private val callId: Int?,
    private val liveId: Int?,
    private val onSent: (Gift) -> Unit,
    private val onDismiss: () -> Unit,
    private val show: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
                            // Not enough coins: offer a recharge instead of sending
                            if ((meState.value?.coins ?: 0) < gift.coins) {
                                noCoinsState.value = gift
                            } else {
                                // This is set before the coroutine starts, so the tiles are
                                // disabled before the request begins and a second tap cannot send
                                // twice.
                                sendingState.value = gift.id
                                scope.launch {
                                    // All four keys are always sent, and a null callId or liveId
                                    // becomes a JSON null.
                                    runCatching { Api.service.sendGift(buildJsonObject { put("giftId", gift.id); put("toUserId", toUserId); put("callId", callId); put("liveId", liveId) }) }
                                        .onSuccess {
                                            // onSent runs before onDismiss, so the caller sees the
                                            // gift before the sheet closes.
                                            onSent(gift)
                                            onDismiss()
                                        }
                                        .onFailure { show(it.message ?: "Não foi possível enviar o presente") }
                                    // This runs after both success and failure, so the tiles are
                                    // enabled again either way.
                                    sendingState.value = null
                                }
                            }
    }
}
