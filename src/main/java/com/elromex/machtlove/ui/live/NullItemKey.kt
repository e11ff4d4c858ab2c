/*
 * Key function that ignores its item and always returns null.
 */
package com.elromex.machtlove.ui.live

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
