/*
 * Serializable wallet state holding a coin count, earnings in cents, and a ledger history that
 * defaults to empty.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Wallet(
    val coins: Int,
    val earningsCents: Int,
    val history: List<LedgerEntry> = emptyList()
)
