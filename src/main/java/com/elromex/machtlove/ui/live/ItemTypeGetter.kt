/*
 * Returns the contentType function's result for the element at the given index.
 */
package com.elromex.machtlove.ui.live

private class ItemTypeGetter(private val contentType: (Any?) -> Any?,
                             private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
