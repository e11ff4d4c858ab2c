/*
 * Serializable offer that pairs a price in cents with a number of coins.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Package(
    val id: Int,
    val priceCents: Int,
    val coins: Int
)
