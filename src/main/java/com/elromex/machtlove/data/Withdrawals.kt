/*
 * Serializable holder pairing minCents with a list of Withdrawal items.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Withdrawals(
    val minCents: Int,
    val items: List<Withdrawal>
)
