// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here. This room joins the stand-in backend's
// room service over a plain WebSocket; participants and data packets travel, audio and video don't.
package io.livekit.android.room

import android.util.Base64
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private val client = OkHttpClient()

class Room internal constructor() {
    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus
    }

    private val remotes = ConcurrentHashMap<String, RemoteParticipant>()
    /** The other members of the room, keyed by identity. */
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotes
    val localParticipant = LocalParticipant(this)

    private var socket: WebSocket? = null
    private val joined = CompletableDeferred<Unit>()
    @Volatile private var left = false

    /** Opens the room service's socket and suspends until the server's first "state" frame. */
    suspend fun connect(url: String, token: String) {
        socket = client.newWebSocket(Request.Builder().url("$url?access_token=$token").build(), Listener())
        joined.await()
    }

    /** Leaves the room (closing the socket is leaving); raises no [RoomEvent.Disconnected]. */
    fun disconnect() {
        left = true
        socket?.close(1000, null); socket = null
        remotes.clear()
        localParticipant.unpublishAll()
    }

    fun release() = disconnect()

    /** Nothing to set up: the renderer draws no video. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    internal fun send(text: String) = socket?.send(text)

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = Json.parseToJsonElement(text).jsonObject
            when (o.str("type")) {
                "state" -> {
                    o["self"]?.jsonObject?.let { localParticipant.identity = it.str("identity"); localParticipant.name = it.str("name") }
                    o["participants"]?.jsonArray?.forEach { remote(it.jsonObject) }
                    joined.complete(Unit)
                }
                "join" -> bus.tryEmit(RoomEvent.ParticipantConnected(remote(o["participant"]!!.jsonObject)))
                "leave" -> remotes.remove(o.str("identity")!!)?.let { bus.tryEmit(RoomEvent.ParticipantDisconnected(it)) }
                "data" -> bus.tryEmit(RoomEvent.DataReceived(
                    Base64.decode(o.str("payload"), Base64.DEFAULT), o.str("from")?.let { remotes[it] }, o.str("topic"),
                ))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null); gone(null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(null)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(t)
    }

    private fun remote(p: JsonObject): RemoteParticipant {
        val id = p.str("identity")!!
        return RemoteParticipant(id, p.str("name")).also { remotes[id] = it }
    }

    /** Before joining, connect() fails; after, the server's close raises Disconnected once. */
    private fun gone(t: Throwable?) {
        if (joined.completeExceptionally(t ?: IOException("room closed before joining"))) return
        if (!left) { left = true; bus.tryEmit(RoomEvent.Disconnected()) }
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
}
