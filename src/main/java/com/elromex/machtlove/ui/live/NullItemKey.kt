package com.elromex.machtlove.ui.live

/**
 * Key function that yields null for every item, whatever it holds.
 */
private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
