/*
 * Sends only the prices that differ from the creator's stored values, skipping the call when
 * nothing changed, then refreshes the stored profile and confirms on success.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableIntState

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.CreatorInfo
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.data.Store

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun pricesUpdate(
    onDone: () -> Unit,
    info: CreatorInfo,
    video: MutableIntState,
    audio: MutableIntState,
    show: (String) -> Unit,
) {
    // For example, video 50 against a stored 40 with audio unchanged gives {"priceVideo":50}.
    val body = buildJsonObject {
        if (video.intValue != info.priceVideo) put("priceVideo", video.intValue)
        if (audio.intValue != info.priceAudio) put("priceAudio", audio.intValue)
    }
    // With no change, onDone is still called, with no request or message.
    if (body.isEmpty()) {
        onDone()
        return
    }
    val result = runCatching { Api.service.prices(body) }
    if (result.isSuccess) {
        Store.refreshMe()
        show("Preços atualizados")
        onDone()
    }
    result.onFailure { show(it.friendly()) }
}
