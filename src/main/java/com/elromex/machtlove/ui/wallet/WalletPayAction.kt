/*
 * Handles a pay tap for one package, choosing the payment route from the current methods state.
 */
package com.elromex.machtlove.ui.wallet

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.Order
import com.elromex.machtlove.data.Package
import com.elromex.machtlove.data.PaymentMethods

import kotlinx.coroutines.CoroutineScope

internal class WalletPayAction(
    private val pkg: Package,
    private val methods: MutableState<PaymentMethods>,
    private val picking: MutableState<Package?>,
    private val scope: CoroutineScope,
    private val buying: MutableState<Int?>,
    private val order: MutableState<Order?>,
    private val show: (String) -> Unit,
) : () -> Unit {
    /**
     * With card enabled this only records pkg in picking; otherwise it calls buy with "pix" at
     * once.
     */
    override fun invoke() {
        // The card path starts no purchase here and leaves buying and order untouched.
        if (methods.value.card) { picking.value = pkg }
        else buy(scope, buying, order, show, pkg, "pix")
    }
}
