// Stand-in for the app's backend, which can't be had here: conversations and messages. Reading a
// thread marks the partner's messages read; a sent message reaches the recipient's realtime socket
// as {"type":"message","message":{Message}}.
// Rule behind not_allowed: a chat needs a creator on one side (a client may message creators, a
// creator anyone); nobody messages themselves or a deleted account.
package com.elromex.machtlove.server

import com.elromex.machtlove.data.ConvUser
import com.elromex.machtlove.data.Conversation
import com.elromex.machtlove.data.Message

internal fun StubServer.messageView(m: MessageRec) = Message(m.id, m.fromId, m.toId, m.body, iso(m.at))

internal fun StubServer.chatRoutes() {
    route("GET", "/conversations") {
        val mine = server.messages.filter { it.fromId == me.id || it.toId == me.id }
        val byPartner = mine.groupBy { if (it.fromId == me.id) it.toId else it.fromId }
        enc(byPartner.mapNotNull { (pid, list) ->
            val p = server.users[pid] ?: return@mapNotNull null
            Conversation(
                ConvUser(p.id, p.displayName, p.username, p.avatarUrl, server.isOnline(p.id)),
                server.messageView(list.last()),
                list.count { it.toId == me.id && !it.read },
            )
        }.sortedByDescending { it.lastMessage.id })
    }
    route("GET", "/messages/{userId}") {
        val other = id("userId")
        val thread = server.messages.filter { (it.fromId == me.id && it.toId == other) || (it.fromId == other && it.toId == me.id) }
        thread.filter { it.toId == me.id }.forEach { it.read = true }
        enc(thread.map { server.messageView(it) })
    }
    route("POST", "/messages") {
        val to = int("toUserId")?.let { server.users[it] } ?: fail(404, "not_found")
        val body = str("body")?.trim().orEmpty()
        if (body.isEmpty() || body.length > 2000) fail(400, "invalid_input")
        if (to.id == me.id || to.deleted || (me.creator == null && to.creator == null)) fail(403, "not_allowed")
        val m = MessageRec(server.nextId("message"), me.id, to.id, body, now())
        server.messages += m
        val view = server.messageView(m)
        server.push(to.id, "message") { put("message", enc(view)) }
        enc(view)
    }
}
