/*
 * Turns a list index into the key of the item stored there.
 */
package com.elromex.machtlove.ui.wallet

private class WalletItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items fails in the list lookup.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
