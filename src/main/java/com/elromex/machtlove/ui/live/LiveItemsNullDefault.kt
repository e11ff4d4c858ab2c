package com.elromex.machtlove.ui.live

/** Default (null) key/type — calls nothing. */
object LiveItemsNullDefault : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, whatever is passed in.
     */
    override fun invoke(i: Any?) = null
}
