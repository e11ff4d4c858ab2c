/*
 * Click handler that writes its fixed gift into newGift each time it runs.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.Gift

internal class SelectGiftAction(
    private val gift: Gift,
    private val newGift: MutableState<Gift?>) : () -> Unit {
    override fun invoke() {
        newGift.value = gift
    }
}
