/*
 * Plain serializable record of a creator's category, audio and video prices, availability, level
 * and payout-related numbers, with defaults for most fields.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, category and both prices must be present, while any
 * missing defaulted property takes the value given here.
 */
@Serializable
data class CreatorInfo(
    val category: String,
    val priceAudio: Int,
    val priceVideo: Int,
    val available: Boolean = false,
    val level: Int = 1,
    val levelName: String = "",
    val maxPrice: Int = 300,
    val minAudio: Int = 5,
    val minVideo: Int = 10,
    val centsPerCoin: Int = 5,
    val managerPercent: Double = 0.0,
)
