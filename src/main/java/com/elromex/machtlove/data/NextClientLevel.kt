/*
 * Serializable record of a level's number, name, minimum XP and rewards.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * Bonus and reward coins default to zero when absent.
 */
@Serializable
data class NextClientLevel(
    val level: Int,
    val name: String,
    val minXp: Int,
    val bonusPercent: Double = 0.0,
    val rewardCoins: Int = 0,
)
