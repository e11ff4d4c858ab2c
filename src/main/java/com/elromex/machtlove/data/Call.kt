package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding; fields with defaults may be absent and
 * take the value shown.
 */
@Serializable
data class Call(
    val id: Int,
    val clientId: Int,
    val creatorId: Int,
    val kind: String,
    val price: Int,
    val status: String,
    val endReason: String? = null,
    val minutes: Int = 0,
    val coinsSpent: Int = 0,
    val random: Boolean = false,
    val free: Boolean = false,
    /** The other party's name. */
    val otherName: String? = null,
    val createdAt: String? = null,
    val otherAvatarUrl: String? = null,
    /** The amount earned from the call, in cents. */
    val earnedCents: Int? = null,
)
