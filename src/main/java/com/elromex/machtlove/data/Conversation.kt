/*
 * Serializable pairing of a user with their last Message; unread defaults to zero when absent.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable data class Conversation(
    val user: ConvUser,
    val lastMessage: Message,
    val unread: Int = 0,
)
