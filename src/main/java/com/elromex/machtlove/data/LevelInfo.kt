/*
 * Holds one level's settings as a kotlinx-serializable value; taskBonusPercent falls back to 0.0
 * when omitted.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelInfo(
    val level: Int,
    val name: String,
    val minXp: Int,
    val maxPrice: Int,
    val taskBonusPercent: Double = 0.0
)
