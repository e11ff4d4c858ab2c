/*
 * Serializable live session model; every field but id has a default, so payloads may omit them.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Live(
    val id: Int,
    val title: String = "",
    val startedAt: String? = null,
    val creator: LiveCreator? = null,
    val creatorId: Int? = null,
    val cards: List<LiveCard> = emptyList(),
)
