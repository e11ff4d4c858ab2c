/*
 * Serializable user record: only id, username and displayName are required, and the other fields
 * take their defaults when missing from input.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val username: String,
    val displayName: String,
    val bio: String = "",
    val avatarUrl: String? = null,
    val country: String = "BR",
    val role: String = "client",
    val email: String? = null
)
