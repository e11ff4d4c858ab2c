/*
 * Posts one message to a user and appends the message the server returns to the shared list. On
 * failure it reports the error and puts the text back.
 */
package com.elromex.machtlove.ui.chat

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Message
import com.elromex.machtlove.data.friendly
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sends a chat message; on failure shows the error and restores the typed text. */
internal class ChatSendAction(
    private val userId: Int,
    private val body: String,
    private val msgs: MutableState<List<Message>>,
    private val show: (String) -> Unit,
    private val text: MutableState<String>,
) {
    /**
     * The trailing let discards the Result, so callers get Unit whichever branch ran.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) = scope.runCatching {
        Api.service.send(buildJsonObject {
            put("toUserId", userId); put("body", body)
        })
    }.onSuccess { msg ->
        msgs.value = msgs.value + msg
    }.onFailure {
        // The text state gets the body captured at construction, not whatever was typed since.
        show(it.friendly()); text.value = body
    }.let { }
}
