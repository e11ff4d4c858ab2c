package com.elromex.machtlove.ui.wallet

/**
 * Every package gets the same null content type, so all rows share one type.
 */
private object WalletNullContentType : Function1<com.elromex.machtlove.data.Package, Any?> {
    override fun invoke(p1: com.elromex.machtlove.data.Package): Any? = null
}
