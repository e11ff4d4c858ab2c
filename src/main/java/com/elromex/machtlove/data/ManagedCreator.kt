/*
 * Serializable creator record holding identity, online flag, a percent and commission in whole
 * cents.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class ManagedCreator(
    val id: Int,
    val username: String,
    val displayName: String,
    val percent: Double,
    val online: Boolean,
    val commissionCents: Int,
)
