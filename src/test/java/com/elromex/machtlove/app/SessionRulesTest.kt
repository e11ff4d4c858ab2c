/*
 * Checks the rules that end or keep a session. A 401 from a call outside /auth clears Store.token,
 * while a failed login does not. The realtime socket reconnects after the server closes it, and it
 * stays down once the account is deleted.
 */
package com.elromex.machtlove.app

import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.PASSWORD
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Realtime
import com.elromex.machtlove.data.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session's rules: 401 outside /auth signs out, the socket reconnects after a drop and signs out on 4001. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest : AppTest() {
    private val s get() = Backend.server

    @Test fun unauthorizedSignsOutButNotOnAuth() = runBlocking {
        Peer.signUp("app_401"); signIn("app_401")
        // A rejected login goes to /auth, so it must leave the current token in place.
        runCatching { Api.service.login(mapOf("login" to "app_401", "password" to "errada1")) }
        assertNotNull(Store.token)
        // Dropping the token on the server makes the next authorized call come back unauthorized.
        synchronized(s.lock) { s.tokens.remove(Store.token) }
        runCatching { Api.service.me() }
        assertNull(Store.token)
    }

    @Test fun socketReconnectsAfterDropAndSignsOutOn4001() {
        val me = Peer.signUp("app_ws1"); val uid = me.id
        signIn("app_ws1"); Realtime.start()
        waitFor { Realtime.connected.value && s.isOnline(uid) }
        // The sockets are copied under the lock and closed outside it, with 1001 instead of 4001,
        // so this close counts as a drop.
        synchronized(s.lock) { s.sockets[uid]!!.toList() }.forEach { it.close(1001, "drop") }
        waitFor { !Realtime.connected.value }
        waitFor { Realtime.connected.value && s.isOnline(uid) }
        me.post("/me/delete", buildJsonObject { put("password", PASSWORD) })
        waitFor { Store.token == null }
        // After 1.5 s the socket must still be down, which shows that no reconnect followed the
        // sign-out.
        Thread.sleep(1_500)
        assertFalse(Realtime.connected.value)
    }
}
