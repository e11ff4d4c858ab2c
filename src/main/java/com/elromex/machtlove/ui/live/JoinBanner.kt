package com.elromex.machtlove.ui.live

/** Banner de entrada na sala. */
data class JoinBanner(val name: String, val at: Long = System.currentTimeMillis())
