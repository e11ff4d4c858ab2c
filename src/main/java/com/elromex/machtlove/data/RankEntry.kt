/*
 * Serializable ranking row; when decoding, a missing avatarUrl becomes null, while every other
 * field is required.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class RankEntry(
    val position: Int,
    val id: Int,
    val displayName: String,
    val username: String,
    val points: Int,
    val avatarUrl: String? = null
)
