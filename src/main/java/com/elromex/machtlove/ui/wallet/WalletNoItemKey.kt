package com.elromex.machtlove.ui.wallet

private object WalletNoItemKey : (Any?) -> Any? {
    /**
     * Always yields null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
