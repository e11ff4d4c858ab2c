/*
 * Holds one coin purchase order as serializable data, with its price in whole cents.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be left out of the input when it is decoded.
 */
@Serializable
data class Order(
    val id: Int,
    val coins: Int,
    val priceCents: Int,
    val status: String,
    val pixCode: String? = null,
    val expiresAt: String? = null,
    val method: String = "pix",
    val provider: String = "mock",
    val qrBase64: String? = null,
    val checkoutUrl: String? = null,
)
