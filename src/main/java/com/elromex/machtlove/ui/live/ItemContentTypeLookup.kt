/*
 * Turns an index into the content type of items[index] by applying contentType.
 */
package com.elromex.machtlove.ui.live

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
