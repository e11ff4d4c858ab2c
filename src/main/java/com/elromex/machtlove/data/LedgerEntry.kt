/*
 * Serializable record of one currency delta with its kind and creation time; a note missing from
 * the input decodes as null.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class LedgerEntry(
    val id: Int,
    val currency: String,
    val delta: Int,
    val kind: String,
    val note: String? = null,
    val created_at: String,
)
