/*
 * Serializable card; id, action and gift lack defaults, so decoding needs each.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveCard(val id: Int, val action: String, val gift: Gift)
