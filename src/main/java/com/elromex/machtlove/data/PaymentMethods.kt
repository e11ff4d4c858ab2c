/*
 * Serializable payment option flags; any field missing from the input decodes to the default
 * written here.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethods(
    val pix: Boolean = true,
    val pixSimulated: Boolean = true,
    val card: Boolean = false
)
