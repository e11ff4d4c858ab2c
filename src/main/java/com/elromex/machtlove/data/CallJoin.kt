/*
 * Serializable record that bundles a call with its connection URL and token.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class CallJoin(
    val call: Call,
    val livekitUrl: String,
    val token: String
)
