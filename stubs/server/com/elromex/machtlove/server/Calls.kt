// Stand-in for the app's backend, which can't be had here: calls. A direct call rings the creator
// (incoming_call on her socket) until she accepts (call_accepted to the client), declines, or
// ringSeconds pass (missed). It starts (call_started to both) once both sides are in the call's room,
// and is billed per minute while active (call_charged to the client, call_minute to the creator,
// low_balance when the next minute can't be paid, ended with no_balance when it can't). A random call
// rings an available creator; with none, it plays an available creator's intro video (call_sim) once
// the client is in the room; with neither, nobody_available. A client's free welcome calls make
// random calls free (paid to the creator by the platform) and end after freeCallSeconds. Leaving the
// room of an unfinished call ends it as dropped. call_ended {callId, reason, minutes} goes to both.
package com.elromex.machtlove.server

import com.elromex.machtlove.data.Call
import com.elromex.machtlove.data.CallJoin
import com.elromex.machtlove.data.CallReport
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class CallRec(
    val id: Int, val clientId: Int, val creatorId: Int, val kind: String, val price: Int,
    val random: Boolean, val free: Boolean, val sim: Boolean, val createdAt: Instant,
) {
    /** ringing → accepted → active → ended */
    var status = "ringing"
    var endReason: String? = null
    var minutes = 0
    var coinsSpent = 0
    var callCents = 0
    var fixedCents = 0
    var gifts = 0
    var giftCoins = 0
    var giftCents = 0
    var giftEmojis = ""
    var startedAt: Instant? = null
    var endedAt: Instant? = null
    val inRoom = mutableSetOf<Int>()
    internal var timers = mutableListOf<ScheduledFuture<*>>()
}

internal fun StubServer.callView(c: CallRec, viewer: Account): Call {
    val other = users[if (viewer.id == c.clientId) c.creatorId else c.clientId]
    return Call(c.id, c.clientId, c.creatorId, c.kind, c.price, c.status, c.endReason, c.minutes, c.coinsSpent, c.random, c.free,
        other?.displayName, iso(c.createdAt), other?.avatarUrl, if (viewer.id == c.creatorId) c.callCents + c.giftCents else null)
}

private fun StubServer.join(c: CallRec, a: Account) = CallJoin(callView(c, a), livekitUrl(), roomToken("call-${c.id}", a))

private fun StubServer.priceOf(a: Account, kind: String) = if (kind == "video") a.creator!!.priceVideo else a.creator!!.priceAudio

private fun Ctx.kind(): String = str("kind")?.takeIf { it == "video" || it == "audio" } ?: fail(400, "invalid_input")

/** Opens a call to [creator]: the creator's socket rings, or a sim call waits for the client in the room. */
private fun StubServer.openCall(client: Account, creator: Account, kind: String, random: Boolean, sim: Boolean): CallRec {
    val free = random && client.freeCalls > 0
    val c = CallRec(nextId("call"), client.id, creator.id, kind, priceOf(creator, kind), random, free, sim, now())
    calls[c.id] = c
    if (sim) { c.status = "accepted"; return c }
    push(creator.id, "incoming_call") {
        put("callId", c.id); put("call", enc(callView(c, creator))); putUser("client", client)
    }
    c.timers += schedule(settings.ringSeconds * 1000L) { if (c.status == "ringing") endCall(c, "missed") }
    return c
}

internal fun StubServer.callRoomJoined(c: CallRec, uid: Int) {
    if (c.status == "ended") return
    c.inRoom += uid
    val ready = if (c.sim) c.clientId in c.inRoom else c.clientId in c.inRoom && c.creatorId in c.inRoom
    if (c.status == "accepted" && ready) startCall(c)
}

internal fun StubServer.callRoomLeft(c: CallRec, uid: Int) {
    if (c.status == "ended" || !c.inRoom.remove(uid)) return
    endCall(c, if (uid == c.clientId) "client_dropped" else "creator_dropped")
}

private fun StubServer.startCall(c: CallRec) {
    val client = users.getValue(c.clientId)
    val creator = users.getValue(c.creatorId)
    c.status = "active"; c.startedAt = now()
    if (c.sim) push(client.id, "call_sim") {
        put("callId", c.id); putUser("creator", creator); put("videoUrl", creator.videoUrl); put("price", c.price)
    }
    push(client.id, "call_started") { put("callId", c.id) }
    if (!c.sim) push(creator.id, "call_started") { put("callId", c.id) }
    if (c.free) {
        client.freeCalls--
        c.fixedCents = settings.freeCallCents
        c.callCents = c.fixedCents
        earn(creator, c.fixedCents, 0, "free_call_earning", null)
        push(creator.id, "call_minute") {
            put("callId", c.id); put("coins", 0); put("centsPerCoin", seed.levels.centsPerCoin); put("fixedCents", c.fixedCents)
        }
        c.timers += schedule(settings.freeCallSeconds * 1000L) { if (c.status == "active") endCall(c, "free_ended") }
    } else {
        c.timers += timer.scheduleAtFixedRate({ synchronized(lock) { runCatching { billMinute(c) } } }, 0, billingMinuteMillis, TimeUnit.MILLISECONDS)
    }
}

/** Charges one minute, or ends the call when the client can't pay it. */
private fun StubServer.billMinute(c: CallRec) {
    if (c.status != "active") return
    val client = users.getValue(c.clientId)
    val creator = users.getValue(c.creatorId)
    if (client.coins < c.price) { endCall(c, "no_balance"); return }
    val cpc = seed.levels.centsPerCoin
    spend(client, c.price, "call_charge", null)
    earn(creator, c.price * cpc, c.price, "call_earning", null)
    stat(creator.id, "call_minutes", 1)
    c.minutes++; c.coinsSpent += c.price; c.callCents += c.price * cpc
    push(client.id, "call_charged") { put("callId", c.id); put("coins", client.coins); put("minutes", c.minutes) }
    push(creator.id, "call_minute") {
        put("callId", c.id); put("coins", c.coinsSpent); put("centsPerCoin", cpc); put("fixedCents", 0); put("minutes", c.minutes)
    }
    if (client.coins < c.price) push(client.id, "low_balance") { put("callId", c.id); put("coins", client.coins) }
}

internal fun StubServer.endCall(c: CallRec, reason: String) {
    if (c.status == "ended") return
    c.status = "ended"; c.endReason = reason; c.endedAt = now()
    c.timers.forEach { it.cancel(false) }
    val ev: JsonObjectBuilder.() -> Unit = { put("callId", c.id); put("reason", reason); put("minutes", c.minutes) }
    push(c.clientId, "call_ended", ev)
    if (!c.sim) push(c.creatorId, "call_ended", ev)
}

internal fun StubServer.callRoutes() {
    route("POST", "/calls") {
        val creator = int("creatorId")?.let { server.users[it] }?.takeIf { it.creator != null && !it.deleted } ?: fail(404, "not_found")
        val kind = kind()
        if (creator.id == me.id) fail(400, "invalid_input")
        if (server.activeCall(me.id) != null) fail(409, "already_in_call")
        if (server.activeLive(creator.id) != null) fail(409, "creator_live")
        if (server.activeCall(creator.id) != null) fail(409, "creator_busy")
        if (!server.available(creator)) fail(409, "creator_offline")
        if (me.coins < server.priceOf(creator, kind)) fail(402, "insufficient_balance")
        enc(server.join(server.openCall(me, creator, kind, random = false, sim = false), me))
    }
    route("POST", "/calls/random") {
        val kind = kind()
        if (server.activeCall(me.id) != null) fail(409, "already_in_call")
        val free = me.freeCalls > 0
        val creators = server.users.values.filter { it.creator != null && it.id != me.id && !it.deleted }
        val live = creators.filter { server.available(it) }
        // With nobody to ring, a creator whose availability is on plays her intro video.
        val sims = creators.filter { it.creator!!.available && it.videoUrl != null && server.activeCall(it.id) == null && server.activeLive(it.id) == null }
        val pool = live.ifEmpty { sims }
        if (pool.isEmpty()) fail(409, "nobody_available")
        val affordable = if (free) pool else pool.filter { me.coins >= server.priceOf(it, kind) }
        if (affordable.isEmpty()) fail(402, "insufficient_balance")
        enc(server.join(server.openCall(me, affordable.random(), kind, random = true, sim = live.isEmpty()), me))
    }
    route("GET", "/calls") {
        enc(server.calls.values.filter { it.clientId == me.id || it.creatorId == me.id }.reversed().map { server.callView(it, me) })
    }
    route("GET", "/calls/{id}") {
        val c = server.calls[id()]?.takeIf { it.clientId == me.id || it.creatorId == me.id } ?: fail(404, "not_found")
        enc(server.callView(c, me))
    }
    route("POST", "/calls/{id}/accept") {
        val c = server.calls[id()]?.takeIf { it.creatorId == me.id } ?: fail(404, "not_found")
        if (c.status != "ringing") fail(409, "not_ringing")
        c.status = "accepted"
        server.push(c.clientId, "call_accepted") { put("callId", c.id) }
        enc(server.join(c, me))
    }
    route("POST", "/calls/{id}/hangup") {
        val c = server.calls[id()]?.takeIf { it.clientId == me.id || it.creatorId == me.id } ?: fail(404, "not_found")
        val byClient = me.id == c.clientId
        server.endCall(c, when {
            c.status == "ringing" -> if (byClient) "canceled" else "declined"
            else -> if (byClient) "hangup_client" else "hangup_creator"
        })
        enc(server.callView(c, me))
    }
    route("GET", "/calls/{id}/report") {
        val c = server.calls[id()]?.takeIf { it.clientId == me.id || it.creatorId == me.id } ?: fail(404, "not_found")
        val client = server.users[c.clientId]
        val secs = c.startedAt?.let { Duration.between(it, c.endedAt ?: now()).seconds.toInt() } ?: 0
        enc(CallReport(c.id, c.kind, c.free, client?.displayName.orEmpty(), client?.avatarUrl, secs, c.minutes, c.price,
            c.callCents, c.gifts, c.giftCoins, c.giftCents, c.giftEmojis, c.callCents + c.giftCents, c.endReason))
    }
}
