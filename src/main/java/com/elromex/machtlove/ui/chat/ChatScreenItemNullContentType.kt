package com.elromex.machtlove.ui.chat

/** Default content type for the chat list items: always null. */
internal object ChatScreenItemNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all message rows under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
