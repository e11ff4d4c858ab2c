/*
 * Holds one live session's statistics as a record that kotlinx.serialization can encode and
 * decode.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * Only liveId is required when decoding; missing fields become zero, an empty title or no gifters.
 */
@Serializable
data class LiveReport(
    val liveId: Int,
    val title: String = "",
    val durationSeconds: Int = 0,
    val viewers: Int = 0,
    val views: Int = 0,
    val avgWatchSeconds: Int = 0,
    val gifts: Int = 0,
    val giftCoins: Int = 0,
    val earnedCents: Int = 0,
    val cardGifts: Int = 0,
    val newFollowers: Int = 0,
    val topGifters: List<TopGifter> = emptyList()
)
