// Stand-in for the app's backend, which can't be had here: the room service that the LiveKit
// stand-in joins (ws://127.0.0.1:PORT/rtc?access_token=<token>, token handed out with a call or a
// live). Server to client, JSON text frames:
//   {"type":"state","self":{"identity","name"},"participants":[{"identity","name"}...]} first, then
//   {"type":"join","participant":{...}}, {"type":"leave","identity":"7"},
//   {"type":"data","topic":"gift","from":"7" or null (server),"payload":"<base64>"}.
// Client to server: {"type":"data","topic":"chat","payload":"<base64>"}, relayed to the other
// members with from = its identity. Closing the socket leaves the room. No media travels.
package com.elromex.machtlove.server

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** What a room token grants: the room and who joins it (identity = user id). */
class RoomGrant(val room: String, val identity: String, val name: String)

internal class RoomMember(val identity: String, val name: String, val ws: WebSocket)

internal fun StubServer.livekitUrl() = baseUrl.replaceFirst("http", "ws") + "/rtc"

internal fun StubServer.roomToken(room: String, a: Account): String =
    ("rt_" + UUID.randomUUID().toString().replace("-", "")).also { roomTokens[it] = RoomGrant(room, a.id.toString(), a.displayName) }

private fun who(identity: String, name: String) = buildJsonObject { put("identity", identity); put("name", name) }

/** Members of a room (identities). */
fun StubServer.roomMembers(room: String): Set<String> = synchronized(lock) { rooms[room]?.keys?.toSet().orEmpty() }

/** Publishes a data packet into a room; from = null means the server. */
internal fun StubServer.publish(room: String, topic: String, payload: JsonObject, from: String? = null) {
    publishRaw(room, topic, Base64.getEncoder().encodeToString(payload.toString().toByteArray()), from)
}

private fun StubServer.publishRaw(room: String, topic: String?, b64: String, from: String?) {
    val text = buildJsonObject { put("type", "data"); put("topic", topic); put("from", from); put("payload", b64) }.toString()
    rooms[room]?.values?.filter { it.identity != from }?.forEach { it.ws.send(text) }
}

internal fun StubServer.roomRoutes() {
    route("GET", "/rtc", auth = false) {
        val grant = q("access_token")?.let { roomTokens[it] } ?: fail(401, "unauthorized")
        MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(lock) {
                val members = rooms.getOrPut(grant.room) { linkedMapOf() }
                val others = members.values.filter { it.identity != grant.identity }
                webSocket.send(buildJsonObject {
                    put("type", "state"); put("self", who(grant.identity, grant.name))
                    put("participants", buildJsonArray { others.forEach { add(who(it.identity, it.name)) } })
                }.toString())
                val old = members.put(grant.identity, RoomMember(grant.identity, grant.name, webSocket))
                if (old != null) { old.ws.close(1000, "replaced"); return@synchronized }
                run {
                    val join = buildJsonObject { put("type", "join"); put("participant", who(grant.identity, grant.name)) }.toString()
                    others.forEach { it.ws.send(join) }
                    roomJoined(grant.room, grant.identity.toInt())
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
                val o = runCatching { J.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return@synchronized
                if ((o["type"] as? JsonPrimitive)?.contentOrNull != "data") return@synchronized
                if (rooms[grant.room]?.get(grant.identity)?.ws !== webSocket) return@synchronized
                val payload = (o["payload"] as? JsonPrimitive)?.contentOrNull ?: return@synchronized
                publishRaw(grant.room, (o["topic"] as? JsonPrimitive)?.contentOrNull, payload, grant.identity)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)
            private fun left(ws: WebSocket): Unit = synchronized(lock) {
                val members = rooms[grant.room] ?: return@synchronized
                if (members[grant.identity]?.ws !== ws) return@synchronized
                members.remove(grant.identity)
                if (members.isEmpty()) rooms.remove(grant.room)
                val leave = buildJsonObject { put("type", "leave"); put("identity", grant.identity) }.toString()
                members.values.forEach { it.ws.send(leave) }
                roomLeft(grant.room, grant.identity.toInt())
            }
        }).build()
    }
}

/** Someone entered a call or live room: a call starts when both sides are in; a viewer's watch time starts. */
internal fun StubServer.roomJoined(room: String, uid: Int) {
    val id = room.substringAfter('-').toIntOrNull() ?: return
    when {
        room.startsWith("call-") -> calls[id]?.let { callRoomJoined(it, uid) }
        room.startsWith("live-") -> lives[id]?.let { l -> if (uid != l.creatorId && l.endedAt == null) l.watchingSince[uid] = System.currentTimeMillis() }
    }
}

internal fun StubServer.roomLeft(room: String, uid: Int) {
    val id = room.substringAfter('-').toIntOrNull() ?: return
    when {
        room.startsWith("call-") -> calls[id]?.let { callRoomLeft(it, uid) }
        room.startsWith("live-") -> lives[id]?.let { it.stopWatching(uid) }
    }
}
