/*
 * Serializable message record; absent toId decodes as 0, absent createdAt as null.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val id: Int,
    val fromId: Int,
    val toId: Int = 0,
    val body: String,
    val createdAt: String? = null,
)
