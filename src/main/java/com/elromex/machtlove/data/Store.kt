/*
 * Keeps the auth token and current user in observable state flows and persists the token in shared
 * preferences. init must run before login or logout, because prefs is lateinit.
 */
package com.elromex.machtlove.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Tiny global store for auth + the current user. */
object Store {
    private lateinit var prefs: SharedPreferences
    private val _token = MutableStateFlow<String?>(null)
    val tokenFlow: StateFlow<String?> = _token
    val token: String? get() = _token.value

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("machtlove", Context.MODE_PRIVATE)
        // If no token is saved, the flow stays null, which means logged out.
        _token.value = prefs.getString("token", null)
    }

    fun login(s: Session) {
        prefs.edit().putString("token", s.token).apply()
        _token.value = s.token
    }

    fun logout() {
        prefs.edit().remove("token").apply()
        _token.value = null
        _me.value = null
        Realtime.stop()
    }

    /**
     * If the call fails, the result is null and the current user is left unchanged.
     */
    suspend fun refreshMe() = runCatching { Api.service.me() }.getOrNull()?.also { _me.value = it }
    /**
     * Does nothing while no user is loaded.
     */
    fun setCoins(coins: Int) { _me.value = _me.value?.copy(coins = coins) }
    /** The current user's coins (0 while none is loaded); setting it is setCoins. */
    var coins: Int
        get() = _me.value?.coins ?: 0
        /**
         * Without this name, the setter's JVM signature would clash with setCoins(Int).
         */
        @JvmName("updateCoins") set(value) = setCoins(value)
}
