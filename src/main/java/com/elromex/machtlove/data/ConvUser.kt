/*
 * Serializable user summary in which only id is required; missing names and avatar decode as null,
 * and online decodes as false.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable data class ConvUser(
    val id: Int,
    val displayName: String? = null,
    val username: String? = null,
    val avatarUrl: String? = null,
    val online: Boolean = false,
)
