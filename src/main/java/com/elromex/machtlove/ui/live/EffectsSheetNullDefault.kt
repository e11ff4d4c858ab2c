package com.elromex.machtlove.ui.live

/** Default (null) key/type — calls nothing. */
object EffectsSheetNullDefault : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null for any item.
     */
    override fun invoke(item: Any?): Any? = null
}
