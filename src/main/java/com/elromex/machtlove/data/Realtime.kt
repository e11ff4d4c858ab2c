/*
 * Keeps one WebSocket to the API open while any caller holds a reference. Text frames that carry a
 * string type field become RtEvents on events, and connected tracks the link state. start() counts
 * a user and launches a single reconnect loop. Each pass opens a socket, suspends until the
 * listener reports close or failure, then waits before retrying. release() calls stop() at zero,
 * which cancels the loop and closes the socket.
 */
package com.elromex.machtlove.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// ---- WebSocket tiempo real ----

/** Conexión WebSocket persistente con escucha de eventos y reconexión automática.
 *  Ref-counted: start()/release() — se cierra cuando ya no hay usuarios. */
object Realtime {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var socket: WebSocket? = null
    private var users = 0

    /**
     * The 64-slot buffer lets tryEmit from the OkHttp listener thread succeed without suspending.
     * When subscribers lag beyond it, the event is dropped.
     */
    private val _events = MutableSharedFlow<RtEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RtEvent> = _events

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    @Synchronized
    fun start() {
        users++
        if (loop?.isActive == true) return
        loop = scope.launch {
            var backoff = 1000L
            while (true) {
                // A missing token ends the loop, and a later start() relaunches it because the
                // loop is then inactive.
                val token = Store.token ?: break
                val done = CompletableDeferred<Unit>()
                val wsUrl = Api.BASE.replace("http", "ws") + "/ws?token=$token"
                val req = Request.Builder().url(wsUrl).build()
                socket = Api.http.newWebSocket(req, object : WebSocketListener() {
                    override fun onOpen(ws: WebSocket, response: Response) {
                        _connected.value = true
                        // A successful open resets backoff, so the next drop waits 1 s again.
                        backoff = 1000L
                    }
                    override fun onMessage(ws: WebSocket, text: String) {
                        if (text == "pong") return
                        // Frames that are not JSON objects, or that lack a type, are ignored.
                        val obj = runCatching { Api.json.parseToJsonElement(text) as JsonObject }.getOrNull()
                        val type = obj?.get("type")?.jsonPrimitive?.content ?: return
                        _events.tryEmit(RtEvent(type, obj))
                    }
                    // OkHttp calls onClosed only once this side answers the server's close.
                    override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        if (code == 4001) Store.logout()
                        done.complete(Unit)
                    }
                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { done.complete(Unit) }
                })
                // Suspends until onClosed or onFailure completes done. Either way the loop goes on
                // to retry.
                done.await()
                _connected.value = false
                delay(backoff)
                // The delays run 1, 2, 4, 8 and 16 s, then stay capped at 30 s.
                backoff = (backoff * 2).coerceAtMost(30000L)
            }
        }
    }

    @Synchronized
    fun release() {
        // Clamping keeps an extra release() after stop() from making the count negative.
        users = (users - 1).coerceAtLeast(0)
        if (users == 0) stop()
    }

    @Synchronized
    fun stop() {
        // Forcing the count to zero ends the connection however many start() calls are
        // outstanding.
        users = 0
        loop?.cancel(); loop = null
        socket?.close(1000, null); socket = null
        _connected.value = false
    }
}
