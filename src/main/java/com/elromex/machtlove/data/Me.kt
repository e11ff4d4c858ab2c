/*
 * Holds one user's profile, role, coin and earnings balances, KYC state, follower counts and
 * free-call allowance as one serializable value.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, username and displayName are required; any missing key takes its
 * default, so freeCallSeconds becomes 30 and counters become 0.
 */
@Serializable
data class Me(
    val id: Int,
    val username: String,
    val displayName: String,
    val bio: String = "",
    val avatarUrl: String? = null,
    val role: String = "client",
    val email: String = "",
    val gender: String? = null,
    val coins: Int = 0,
    val earningsCents: Int = 0,
    val kycStatus: String = "none",
    val kycNote: String? = null,
    val creator: CreatorInfo? = null,
    val coverUrl: String? = null,
    val videoUrl: String? = null,
    val followers: Int = 0,
    val following: Int = 0,
    val referredBy: String? = null,
    val clientLevel: ClientLevel? = null,
    val freeCalls: Int = 0,
    val freeCallSeconds: Int = 30
)
