/*
 * Returns the key function's result for the element at the given index.
 */
package com.elromex.machtlove.ui.live

private class ItemKeyGetter(private val key: (Any?) -> Any?,
                            private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
