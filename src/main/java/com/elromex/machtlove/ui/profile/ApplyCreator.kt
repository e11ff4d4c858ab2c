/*
 * Sends a creator application made from the current category and the video and audio prices, read
 * from Compose state at call time. On success it refreshes the profile in Store and then calls
 * onDone. Any failure goes to show as friendly text.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun applyCreator(
    category: MutableState<String>,
    video: MutableIntState,
    audio: MutableIntState,
    onDone: () -> Unit,
    show: (String) -> Unit,
) {
    runCatching {
        Api.service.applyCreator(
            buildJsonObject {
                put("category", category.value)
                put("priceVideo", video.intValue)
                put("priceAudio", audio.intValue)
            }
        )
    }.onSuccess {
        // onDone runs only after Store.refreshMe returns.
        Store.refreshMe(); onDone()
    }.onFailure { show(it.friendly()) }
}
