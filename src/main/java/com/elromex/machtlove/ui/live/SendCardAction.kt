/*
 * Serves as a no-argument click handler that sends one live card through the view model in a
 * coroutine on the given scope and routes any error to the UI.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.LiveCard
import com.elromex.machtlove.data.friendly

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** vm.sendCard → on "Moedas insuficientes" opens the no-coins dialog → else show(friendly(err)). */
internal class SendCardAction(
    private val scope: CoroutineScope,
    private val vm: LiveViewModel,
    private val card: LiveCard,
    private val show: (String) -> Unit,
    private val noCoins: MutableState<LiveCard?>,
) : () -> Unit {
    /**
     * launch returns at once, so invoke never waits for the send; a null error touches neither
     * noCoins nor show, and noCoins gets the card itself rather than a flag.
     */
    override fun invoke() { scope.launch { val e = vm.sendCard(card); if (e != null) { val m = e.friendly(); if (m.startsWith("Moedas insuficientes")) noCoins.value = card else show(m) } } }
}
