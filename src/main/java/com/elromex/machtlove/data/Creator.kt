/*
 * Holds one creator's profile, prices, presence flags and photos as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * Only id, username and displayName lack defaults, so input missing any other key still decodes;
 * Photo must also be serializable.
 */
@Serializable
data class Creator(
    val id: Int,
    val username: String,
    val displayName: String,
    val bio: String = "",
    val avatarUrl: String? = null,
    val country: String = "BR",
    val category: String = "mulher",
    val priceAudio: Int = 0,
    val priceVideo: Int = 0,
    val online: Boolean = false,
    val available: Boolean = false,
    val busy: Boolean = false,
    val liveId: Int? = null,
    val followers: Int = 0,
    val following: Boolean = false,
    val lastSeenAt: String? = null,
    val isNew: Boolean = false,
    val coverUrl: String? = null,
    val videoUrl: String? = null,
    val photos: List<Photo> = emptyList(),
)
