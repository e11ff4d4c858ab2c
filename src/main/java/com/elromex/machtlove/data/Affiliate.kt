/*
 * Serializable value holding a code, percent, months, referred count and cents earned.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class Affiliate(val code: String, val percent: Double, val months: Int, val referred: Int, val earnedCents: Int)
