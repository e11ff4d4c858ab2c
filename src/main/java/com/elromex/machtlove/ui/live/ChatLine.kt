package com.elromex.machtlove.ui.live

/** Linha do chat ao vivo. */
data class ChatLine(val name: String, val text: String, val gift: Boolean = false)
