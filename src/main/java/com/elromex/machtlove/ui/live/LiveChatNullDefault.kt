package com.elromex.machtlove.ui.live

/** Default (null) key/type — calls nothing. */
object LiveChatNullDefault : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null for any chat line.
     */
    override fun invoke(item: Any?): Any? = null
}
