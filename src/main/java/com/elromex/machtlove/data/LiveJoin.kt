/*
 * Serializable Live plus livekitUrl and token; none has a default, so decoding requires all three.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveJoin(
    val live: Live,
    val livekitUrl: String,
    val token: String
)
