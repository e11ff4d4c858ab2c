package com.elromex.machtlove.ui.chat

/** Default content type for the conversation list items: always null. */
internal object ConversationsItemNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all conversation rows under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
