/*
 * Turns a list index into the content type of the item there.
 */
package com.elromex.machtlove.ui.wallet

private class WalletItemTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items fails in the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
