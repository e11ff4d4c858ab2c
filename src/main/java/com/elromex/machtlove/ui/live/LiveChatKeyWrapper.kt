package com.elromex.machtlove.ui.live

/** Maps an index of the call chat to that line's key. */
class LiveChatKeyWrapper(
    private val key: (ChatLine) -> Any?,
    private val items: List<ChatLine>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
