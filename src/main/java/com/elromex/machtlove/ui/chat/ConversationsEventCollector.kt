/*
 * Refreshes the conversation list state on each realtime message event and ignores all other event
 * types.
 */
package com.elromex.machtlove.ui.chat

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Conversation
import com.elromex.machtlove.data.RtEvent
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the conversation list whenever a message event arrives. */
internal class ConversationsEventCollector(
    private val list: MutableState<List<Conversation>?>,
) : FlowCollector<RtEvent> {
    override suspend fun emit(value: RtEvent) {
        // The type match is exact, so other event types leave the list untouched.
        if (value.type == "message") loadConversations(list)
    }
}
