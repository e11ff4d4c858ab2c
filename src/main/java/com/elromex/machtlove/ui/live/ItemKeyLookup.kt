/*
 * Turns an index into the key of items[index] by applying key.
 */
package com.elromex.machtlove.ui.live

class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
