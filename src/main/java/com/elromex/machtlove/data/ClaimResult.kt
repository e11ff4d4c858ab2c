/*
 * Serializable pair of a reward amount in cents and an XP count.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimResult(val rewardCents: Int, val xp: Int)
