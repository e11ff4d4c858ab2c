package com.elromex.machtlove.ui.live

/** Alerta de presente. */
data class GiftAlert(val emoji: String, val gift: String, val from: String, val action: String?, val at: Long = System.currentTimeMillis())
