// Stand-in for the app's backend (the MachtLove API at Api.BASE), which can't be had here: a small
// in-memory server on this machine that serves ApiService's routes, the realtime socket /ws and the
// LiveKit room service /rtc. This file: start/stop, routing, auth, JSON helpers, realtime hub, main.
package com.elromex.machtlove.server

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/** An error answer: HTTP [status] with the body {"error": code}. */
class ApiError(val status: Int, val code: String) : RuntimeException(code)

internal fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)

internal val J = Json { encodeDefaults = true; ignoreUnknownKeys = true }
internal inline fun <reified T> enc(v: T): JsonElement = J.encodeToJsonElement(v)

/** Raw bytes answer (files, downloads). */
internal class Raw(val contentType: String, val bytes: ByteArray)

internal class FormPart(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

internal class Route(val method: String, val segs: List<String>, val auth: Boolean, val handler: Ctx.() -> Any?) {
    fun match(method: String, path: List<String>): Map<String, String>? {
        if (method != this.method || path.size != segs.size) return null
        val params = mutableMapOf<String, String>()
        for (i in segs.indices) {
            val s = segs[i]
            if (s.startsWith("{")) params[s.trim('{', '}')] = path[i] else if (s != path[i]) return null
        }
        return params
    }
}

/** One request as a handler sees it. */
internal class Ctx(val server: StubServer, val rq: RecordedRequest, val params: Map<String, String>) {
    var user: Account? = null
    val me: Account get() = user ?: fail(401, "unauthorized")
    val bytes: ByteArray by lazy { rq.body?.toByteArray() ?: ByteArray(0) }
    val body: JsonElement by lazy {
        runCatching { J.parseToJsonElement(bytes.decodeToString()) }.getOrElse { fail(400, "invalid_input") }
    }
    val obj: JsonObject get() = body as? JsonObject ?: fail(400, "invalid_input")

    fun id(name: String = "id"): Int = params[name]?.toIntOrNull() ?: fail(404, "not_found")
    fun q(name: String): String? = rq.url.queryParameter(name)
    fun str(key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull
    fun int(key: String): Int? = (obj[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()
    fun bool(key: String): Boolean? = (obj[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() }

    /** The multipart/form-data parts by name. */
    fun parts(): Map<String, FormPart> {
        val type = rq.headers["Content-Type"] ?: fail(400, "invalid_input")
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: fail(400, "invalid_input")
        val out = mutableMapOf<String, FormPart>()
        MultipartReader(Buffer().write(bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disp = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                out[name] = FormPart(name, file, part.headers["Content-Type"], part.body.readByteArray())
            }
        }
        return out
    }
}

/**
 * The stand-in backend. All state lives in memory in the public collections below, so test code can
 * read it and act as the back office (mark an order paid, pay a withdrawal, approve a KYC, close a
 * ranking period); the server itself never does those things. [billingMinuteMillis] is the length of
 * one billed call minute; [freeCallSeconds] and [ringSeconds] replace the seed's values when given.
 */
class StubServer(val billingMinuteMillis: Long = 60_000, freeCallSeconds: Int? = null, ringSeconds: Int? = null) {
    val seed: Seed = loadSeed()
    val settings: Settings = seed.settings.let {
        it.copy(freeCallSeconds = freeCallSeconds ?: it.freeCallSeconds, ringSeconds = ringSeconds ?: it.ringSeconds)
    }

    /** Every handler and timer runs under this lock. */
    val lock = Any()
    internal val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-server-timer").apply { isDaemon = true } }
    private var server: MockWebServer? = null
    var baseUrl: String = ""
        private set

    val users = linkedMapOf<Int, Account>()
    val tokens = mutableMapOf<String, Int>()
    val ledger = mutableListOf<LedgerRec>()
    val orders = linkedMapOf<Int, OrderRec>()
    val withdrawals = linkedMapOf<Int, WithdrawalRec>()
    val messages = mutableListOf<MessageRec>()
    val calls = linkedMapOf<Int, CallRec>()
    val lives = linkedMapOf<Int, LiveRec>()
    val giftLog = mutableListOf<GiftRec>()
    val reports = mutableListOf<ReportRec>()
    val files = mutableMapOf<String, StoredFile>()
    /** Files served under /download/<name> (the update's APK, when a test puts one here). */
    val downloads = mutableMapOf<String, StoredFile>()
    val liveCards = mutableMapOf<Int, List<com.elromex.machtlove.data.LiveCard>>()
    val stats = mutableListOf<StatRec>()
    internal val claims = mutableSetOf<String>()
    /** What /download/version.json answers; the seed's version unless a test sets another. */
    @Volatile var version = seed.version
    /** What /payment-methods answers (card off); test code may switch card on to reach the app's method sheet. */
    @Volatile var paymentMethods = com.elromex.machtlove.data.PaymentMethods(pix = true, pixSimulated = true, card = false)

    internal val routes = mutableListOf<Route>()
    internal val sockets = mutableMapOf<Int, MutableList<WebSocket>>()
    internal val roomTokens = mutableMapOf<String, RoomGrant>()
    internal val rooms = mutableMapOf<String, MutableMap<String, RoomMember>>()
    private val seqs = mutableMapOf<String, Int>()

    init {
        accountRoutes(); chatRoutes(); walletRoutes(); progressRoutes(); callRoutes(); liveRoutes(); realtimeRoutes(); roomRoutes()
        synchronized(lock) { seedState() }
    }

    internal fun nextId(kind: String): Int = seqs.merge(kind, 1, Int::plus)!!

    internal fun route(method: String, pattern: String, auth: Boolean = true, handler: Ctx.() -> Any?) {
        routes += Route(method, pattern.split('/').filter { it.isNotEmpty() }, auth, handler)
    }

    /** Starts on 127.0.0.1 (port 0 = a free one) and returns the base URL "http://127.0.0.1:PORT". */
    fun start(port: Int = 0): String {
        val s = MockWebServer()
        // MockWebServer writes a response's head and body apart: without TCP_NODELAY each answer waits ~40 ms for a delayed ACK.
        s.serverSocketFactory = object : javax.net.ServerSocketFactory() {
            override fun createServerSocket() = object : java.net.ServerSocket() {
                override fun accept() = super.accept().apply { tcpNoDelay = true }
                // A test's fresh backend takes the address back while the last one's connections close.
                override fun setReuseAddress(on: Boolean) = super.setReuseAddress(true)
            }
            override fun createServerSocket(port: Int) = error("unused")
            override fun createServerSocket(port: Int, backlog: Int) = error("unused")
            override fun createServerSocket(port: Int, backlog: Int, ifAddress: InetAddress?) = error("unused")
        }
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        baseUrl = "http://127.0.0.1:${s.port}"
        return baseUrl
    }

    fun shutdown() {
        synchronized(lock) {
            sockets.values.flatten().forEach { runCatching { it.close(1001, "server_shutdown") } }
            rooms.values.flatMap { it.values }.forEach { runCatching { it.ws.close(1001, "server_shutdown") } }
            sockets.clear(); rooms.clear()
        }
        timer.shutdownNow()
        server?.close()
        server = null
    }

    private fun handle(rq: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); drop them so uploads don't pile up.
        while (server?.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val path = rq.url.pathSegments.filter { it.isNotEmpty() }
        for (r in routes) {
            val params = r.match(rq.method, path) ?: continue
            val ctx = Ctx(this, rq, params)
            return try {
                val out = synchronized(lock) {
                    if (r.auth) ctx.user = authUser(rq.headers["Authorization"])
                    ctx.(r.handler)()
                }
                respond(200, out)
            } catch (e: ApiError) {
                respond(e.status, buildJsonObject { put("error", e.code) })
            } catch (e: Exception) {
                e.printStackTrace()
                respond(500, buildJsonObject { put("error", "server_error") })
            }
        }
        return respond(404, buildJsonObject { put("error", "not_found") })
    }

    private fun authUser(header: String?): Account {
        val token = header?.removePrefix("Bearer ")?.trim() ?: fail(401, "unauthorized")
        val a = tokens[token]?.let { users[it] }
        if (a == null || a.deleted) fail(401, "unauthorized")
        return a
    }

    private fun respond(status: Int, out: Any?): MockResponse = when (out) {
        is MockResponse -> out
        is Raw -> MockResponse.Builder().code(status).addHeader("Content-Type", out.contentType)
            .body(Buffer().write(out.bytes)).build()
        else -> MockResponse.Builder().code(status).addHeader("Content-Type", "application/json")
            .body((out as? JsonElement ?: buildJsonObject { put("ok", true) }).toString()).build()
    }

    internal fun newToken(a: Account): String = ("tk_" + UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = a.id }

    internal fun schedule(ms: Long, block: () -> Unit): ScheduledFuture<*> =
        timer.schedule({ synchronized(lock) { runCatching(block).onFailure { it.printStackTrace() } } }, ms, TimeUnit.MILLISECONDS)

    // ---- realtime hub (/ws?token=) ----

    fun isOnline(userId: Int): Boolean = synchronized(lock) { !sockets[userId].isNullOrEmpty() }

    /** Sends {"type": type, ...fields} to every open realtime socket of the user. */
    fun push(userId: Int, type: String, fields: JsonObjectBuilder.() -> Unit = {}) {
        val text = buildJsonObject { put("type", type); fields() }.toString()
        synchronized(lock) { sockets[userId]?.toList() }?.forEach { it.send(text) }
    }

    /** Closes the user's realtime sockets with 4001 (token no longer valid). */
    internal fun closeSockets(userId: Int) {
        sockets.remove(userId)?.forEach { it.close(4001, "token_invalid") }
    }

    private fun realtimeRoutes() {
        route("GET", "/ws", auth = false) {
            val uid = q("token")?.let { tokens[it] }?.takeIf { users[it]?.deleted == false }
            MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (uid == null) { webSocket.close(4001, "token_invalid"); return }
                    synchronized(lock) { sockets.getOrPut(uid) { mutableListOf() } += webSocket }
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (text == "ping") webSocket.send("pong")
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
                private fun gone(ws: WebSocket) {
                    if (uid == null) return
                    synchronized(lock) {
                        val list = sockets[uid] ?: return
                        if (list.remove(ws) && list.isEmpty()) {
                            sockets.remove(uid)
                            users[uid]?.lastSeenAt = now()
                        }
                    }
                }
            }).build()
        }
    }
}

internal fun JsonObjectBuilder.putUser(key: String, a: Account) {
    put(key, buildJsonObject { put("id", a.id); put("displayName", a.displayName); put("username", a.username); put("avatarUrl", a.avatarUrl) })
}

/** Starts the stand-in backend on port args[0] (default 8080), prints its base URL and runs until killed. */
fun main(args: Array<String>) {
    val server = StubServer()
    val url = server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(url)
    Thread.currentThread().join()
}
