package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, received, name, emoji and coins; omitted fields take their defaults.
 */
@Serializable
data class GiftLog(
            val id: Int,
            val received: Boolean,
            val name: String,
            val emoji: String,
            val coins: Int,
            // Montant du cadeau en cents. Null = pas de montant.
            val cents: Int? = null,
            val otherName: String = "",
            val otherAvatarUrl: String? = null,
            val createdAt: String = ""
    )
