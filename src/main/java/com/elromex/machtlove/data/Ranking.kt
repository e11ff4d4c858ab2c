/*
 * Serializable ranking for one period: prize amounts, top entries and an optional me entry, with
 * empty defaults.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Ranking(
    val period: String,
    val endsAt: String? = null,
    val prizes: List<Int> = emptyList(),
    val top: List<RankEntry> = emptyList(),
    val me: RankEntry? = null,
)
