/*
 * One received gift to display; at defaults to creation time in milliseconds.
 */
package com.elromex.machtlove.call

data class GiftFx(val emoji: String, val name: String, val from: String, val at: Long = System.currentTimeMillis())
