/*
 * Content-type function returning null for every package, ignoring its argument.
 */
package com.elromex.machtlove.ui.wallet

import com.elromex.machtlove.data.Package

private object WalletNullContentType : (Package) -> Any? {
    override fun invoke(pkg: Package): Any? = null
}
