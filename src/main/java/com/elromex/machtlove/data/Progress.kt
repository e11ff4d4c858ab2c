/*
 * Serializable progress snapshot; when decoding, a missing next becomes null and missing tasks
 * become an empty list.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Progress(
    val xp: Int,
    val level: LevelInfo,
    val next: LevelInfo? = null,
    val tasks: List<TaskItem> = emptyList()
)
