package com.elromex.machtlove.ui.live

/** Maps an index of the call chat to that line's content type. */
class LiveChatTypeWrapper(
    private val contentType: (ChatLine) -> Any?,
    private val items: List<ChatLine>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so the index must stay in bounds.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
