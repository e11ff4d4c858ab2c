/*
 * Sends a report against a target id with the trimmed reason text and shows the outcome. On
 * success it shows a thank-you message and then calls onDone. On failure it shows the error's
 * friendly text and does not call onDone.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.friendly
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun submitReport(targetId: Int, reason: MutableState<String>, show: (String) -> Unit, onDone: () -> Unit) {
    // runCatching turns any error thrown by the request into a failed result. The reason is read
    // when the request is built, so later edits to that state are not sent.
    val result = runCatching { Api.service.report(buildJsonObject { put("targetId", targetId); put("reason", reason.value.trim()) }) }
    if (result.isSuccess) { show("Denúncia enviada. Obrigado!"); onDone() }
    result.exceptionOrNull()?.let { show(it.friendly()) }
}
