package com.elromex.machtlove.ui.chat

import com.elromex.machtlove.data.Conversation

/** Opens the conversation's user, passing an empty name when none is set. */
internal class ConversationOpenAction(
    private val onOpen: (Int, String) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    /**
     * A null display name is passed as "" because onOpen takes a non-null String.
     */
    override fun invoke() { onOpen(conversation.user.id, conversation.user.displayName ?: "") }
}
