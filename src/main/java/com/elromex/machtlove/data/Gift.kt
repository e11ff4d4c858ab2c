/*
 * Serializable gift entry with an identifier, display name, emoji and coin amount.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/**
 * The annotation lets kotlinx.serialization generate this class's encoder and decoder.
 */
@Serializable
data class Gift(val id: Int, val name: String, val emoji: String, val coins: Int)
