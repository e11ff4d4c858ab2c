/*
 * Serializable creator profile; when decoding, a missing avatarUrl or category field takes its
 * default.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveCreator(
    val id: Int,
    val displayName: String,
    val username: String,
    val avatarUrl: String? = null,
    val category: String = ""
)
