package com.elromex.machtlove.ui.chat

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Message
import com.elromex.machtlove.data.RtEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonObject

/** Collects realtime events for `ChatScreen`: appends messages sent by the
 *  chat partner and then fetches the conversation's messages. */
internal class ChatScreenMessageCollector(
    private val userId: Int,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val msgs: MutableState<List<Message>>,
) : FlowCollector<RtEvent> {
    override suspend fun emit(value: RtEvent) {
        // Only "message" events are handled; other types return before the payload is read, so
        // they need no "message" entry.
        if (value.type != "message") return
        // The event payload carries the message object under "message".
        val payload = Api.json.decodeFromJsonElement(
            Message.serializer(),
            value.data["message"]!!.jsonObject,
        )
        // Only messages from userId are appended here; ChatSendAction appends the user's own
        // messages after a successful send.
        if (payload.fromId != userId) return
        msgs.value = msgs.value + payload
        // The fetched list is not used; failures are ignored.
        scope.runCatching { Api.service.messages(userId) }
    }
}
