package com.elromex.machtlove.ui.live

/**
 * Click callback that makes this gift the value of newGift.
 */
internal class SelectGiftAction(
    private val gift: com.elromex.machtlove.data.Gift,
    private val newGift: androidx.compose.runtime.MutableState<com.elromex.machtlove.data.Gift?>) : () -> Unit {
    override fun invoke() {
        newGift.value = gift
      }
}
