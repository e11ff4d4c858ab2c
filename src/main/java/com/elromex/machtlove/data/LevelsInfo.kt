/*
 * Wraps the list of LevelInfo entries with three integer settings that take their defaults when
 * omitted.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelsInfo(
    val levels: List<LevelInfo>,
    val centsPerCoin: Int = 5,
    val minAudio: Int = 5,
    val minVideo: Int = 10
)
