package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

// Saque: amountCents em centavos.
@Serializable
data class Withdrawal(
    val id: Int,
    val amountCents: Int,
    val pixKey: String,
    val status: String,
    val note: String? = null,
    val createdAt: String? = null
)
