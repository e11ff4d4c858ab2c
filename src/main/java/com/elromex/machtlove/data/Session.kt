/*
 * Serializable pairing of an auth token with its user, returned at login.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable data class Session(val token: String, val user: User)
