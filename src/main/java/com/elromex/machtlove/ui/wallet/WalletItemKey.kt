/*
 * Maps a list index to the key the given lambda computes for that package.
 */
package com.elromex.machtlove.ui.wallet

private class WalletItemKey(
    private val key: (com.elromex.machtlove.data.Package) -> Any,
    private val items: List<com.elromex.machtlove.data.Package>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
