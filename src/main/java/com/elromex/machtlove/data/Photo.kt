/*
 * Serializable photo record; id and url have no defaults, so decoding fails unless both are
 * present.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Photo(
    val id: Int,
    val url: String
)
