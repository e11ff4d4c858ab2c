// Stand-in for the app's backend, which can't be had here: lives. Only KYC-approved creators go
// live (not_approved_creator); followers get live_started; viewers join through /lives/{id}/join
// and the live's room; gifts and card gifts sent to the live are published into its room (topic
// "gift"); ending it publishes {"type":"live_ended"} (topic "system"); the host's report counts
// viewers, views, watch time, gifts, earnings, card gifts, new followers and the top gifters.
package com.elromex.machtlove.server

import com.elromex.machtlove.data.LiveCard
import com.elromex.machtlove.data.LiveCreator
import com.elromex.machtlove.data.LiveJoin
import com.elromex.machtlove.data.LiveReport
import com.elromex.machtlove.data.Live
import com.elromex.machtlove.data.Ok
import com.elromex.machtlove.data.TopGifter
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class LiveRec(val id: Int, val creatorId: Int, val title: String, val startedAt: Instant, val cards: List<LiveCard>) {
    var endedAt: Instant? = null
    val viewers = mutableSetOf<Int>()
    var views = 0
    var gifts = 0
    var giftCoins = 0
    var earnedCents = 0
    var cardGifts = 0
    var newFollowers = 0
    val gifters = linkedMapOf<Int, Int>()
    internal val watchingSince = mutableMapOf<Int, Long>()
    internal var watchedMillis = 0L

    internal fun stopWatching(uid: Int) {
        watchingSince.remove(uid)?.let { watchedMillis += System.currentTimeMillis() - it }
    }
}

internal fun StubServer.liveView(l: LiveRec): Live {
    val c = users.getValue(l.creatorId)
    return Live(l.id, l.title, iso(l.startedAt), LiveCreator(c.id, c.displayName, c.username, c.avatarUrl, c.creator?.category.orEmpty()), c.id, l.cards)
}

/** Ends a live: viewers' watch time is settled and the room hears live_ended. */
internal fun StubServer.endLive(l: LiveRec) {
    if (l.endedAt != null) return
    l.endedAt = now()
    l.watchingSince.keys.toList().forEach { l.stopWatching(it) }
    publish("live-${l.id}", "system", buildJsonObject { put("type", "live_ended") })
}

internal fun StubServer.liveRoutes() {
    route("GET", "/lives") {
        enc(server.lives.values.filter { it.endedAt == null && server.users[it.creatorId]?.deleted == false }.reversed().map { server.liveView(it) })
    }
    route("GET", "/me/live-cards") { enc(server.liveCards[me.id].orEmpty()) }
    route("PUT", "/me/live-cards") {
        server.requireCreator(me)
        val arr = body as? JsonArray ?: fail(400, "invalid_input")
        val cards = arr.map { e ->
            val o = e as? JsonObject ?: fail(400, "invalid_input")
            val gid = (o["giftId"] as? JsonPrimitive)?.intOrNull
            val action = (o["action"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            if (action.isEmpty() || action.length > 80) fail(400, "invalid_input")
            val gift = server.seed.gifts.firstOrNull { it.id == gid } ?: fail(404, "gift_not_found")
            LiveCard(server.nextId("card"), action, gift)
        }
        server.liveCards[me.id] = cards
        enc(cards)
    }
    route("POST", "/lives") {
        if (me.creator == null || me.kycStatus != "approved") fail(403, "not_approved_creator")
        if (server.activeLive(me.id) != null) fail(409, "already_live")
        if (server.activeCall(me.id) != null) fail(409, "in_call")
        val title = str("title")?.trim()?.take(80)?.ifEmpty { null } ?: "Ao vivo agora"
        val l = LiveRec(server.nextId("live"), me.id, title, now(), server.liveCards[me.id].orEmpty())
        server.lives[l.id] = l
        server.stat(me.id, "lives", 1)
        server.users.values.filter { !it.deleted && me.id in it.following }.forEach { f ->
            server.push(f.id, "live_started") {
                put("liveId", l.id); put("creatorId", me.id); put("displayName", me.displayName); put("title", l.title)
            }
        }
        enc(LiveJoin(server.liveView(l), server.livekitUrl(), server.roomToken("live-${l.id}", me)))
    }
    route("POST", "/lives/{id}/join") {
        val l = server.lives[id()]?.takeIf { it.endedAt == null } ?: fail(404, "live_not_found")
        if (me.id != l.creatorId) { l.views++; l.viewers += me.id }
        enc(LiveJoin(server.liveView(l), server.livekitUrl(), server.roomToken("live-${l.id}", me)))
    }
    route("POST", "/lives/{id}/end") {
        val l = server.lives[id()]?.takeIf { it.creatorId == me.id } ?: fail(404, "live_not_found")
        server.endLive(l)
        enc(Ok())
    }
    route("GET", "/lives/{id}/report") {
        val l = server.lives[id()]?.takeIf { it.creatorId == me.id } ?: fail(404, "live_not_found")
        val watched = l.watchedMillis + l.watchingSince.values.sumOf { System.currentTimeMillis() - it }
        enc(LiveReport(
            l.id, l.title, Duration.between(l.startedAt, l.endedAt ?: now()).seconds.toInt(), l.viewers.size, l.views,
            if (l.viewers.isEmpty()) 0 else (watched / 1000 / l.viewers.size).toInt(), l.gifts, l.giftCoins, l.earnedCents,
            l.cardGifts, l.newFollowers,
            l.gifters.entries.sortedByDescending { it.value }.take(5).mapNotNull { (uid, coins) ->
                server.users[uid]?.let { TopGifter(it.displayName, coins, it.avatarUrl) }
            },
        ))
    }
}
