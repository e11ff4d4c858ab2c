/*
 * Serializable level record holding current XP alongside the level's minimum XP threshold.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientLevel(
    val level: Int,
    val name: String,
    val xp: Int,
    val minXp: Int,
    val bonusPercent: Double = 0.0,
    val next: NextClientLevel? = null,
)
