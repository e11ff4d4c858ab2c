package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/** Minimal success envelope; `ok` defaults to true when absent. */
@Serializable
data class Ok(val ok: Boolean = true)
