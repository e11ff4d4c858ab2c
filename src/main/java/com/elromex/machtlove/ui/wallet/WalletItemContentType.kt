/*
 * Adapts a per-package content-type lambda into an index-based lookup over a fixed package list.
 */
package com.elromex.machtlove.ui.wallet

private class WalletItemContentType(
    private val contentType: (com.elromex.machtlove.data.Package) -> Any?,
    private val items: List<com.elromex.machtlove.data.Package>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
