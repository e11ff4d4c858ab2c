/*
 * Serializable name and coin count; avatarUrl is optional and defaults to null.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class TopGifter(
  val displayName: String,
  val coins: Int,
  val avatarUrl: String? = null
)
