/*
 * Uploads the chosen live cards as a JSON array and, on success, starts the live with the title.
 * On failure, it shows a readable message and clears busy; success leaves busy untouched.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Gift
import com.elromex.machtlove.data.friendly

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveLiveCards(
    liveCards: MutableState<List<Pair<Gift, String>>>,
    onStart: (String) -> Unit,
    title: MutableState<String>,
    show: (String) -> Unit,
    busy: MutableState<Boolean>) {
    val arr = buildJsonArray {
        liveCards.value.forEach { (gift, action) ->
            add(buildJsonObject { put("giftId", gift.id); put("action", action) })
        }
    }
    // A blank or whitespace-only title falls back to "Ao vivo agora"; an empty card list still
    // sends an empty array.
    runCatching { Api.service.saveLiveCards(arr) }
        .onSuccess { onStart(title.value.trim().ifBlank { "Ao vivo agora" }) }
        .onFailure { e -> show(e.friendly()); busy.value = false }
}
