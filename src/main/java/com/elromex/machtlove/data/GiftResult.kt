/*
 * Kotlinx-serializable value pairing a gift send id with a coin count.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class GiftResult(
    val giftSendId: Int,
    val coins: Int,
)
