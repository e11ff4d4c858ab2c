/*
 * Drives live streams end to end against the in-process backend: in one test the creator goes live
 * from the UI while a viewer takes part over the raw room protocol, and in the other a client
 * watches a live that the host starts through the API. RoomPeer stands in for the other side of
 * the room. It collects incoming data packets into `got` on the socket's thread, and the test
 * thread polls them with `has`. The top-level helpers read and change server state only inside
 * `Backend.server.lock`. Each test calls `endAllLives` first, so that lives left by earlier tests
 * don't appear in the list screens.
 */
package com.elromex.machtlove.live

import android.Manifest
import android.util.Base64
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.LiveCard
import com.elromex.machtlove.server.Route
import com.elromex.machtlove.server.endLive
import com.elromex.machtlove.server.fail
import com.elromex.machtlove.server.roomMembers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** A member of a live's room over the room service's own protocol (stubs/livekit Room.kt). */
class RoomPeer(join: JsonObject) {
    /**
     * Written from the listener's callback on the socket's thread and read by `has` on the test
     * thread, so a copy-on-write list lets `any` iterate while packets keep arriving.
     */
    val got = CopyOnWriteArrayList<Pair<String?, JsonObject>>()   // (topic, payload) of data packets
    /**
     * Both `/lives/{id}/join` and the host's `POST /lives` answer with `livekitUrl` and `token`.
     * The token goes in the `access_token` query parameter, and a missing field fails here with an
     * NPE.
     */
    private val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder()
        .url(join["livekitUrl"]!!.jsonPrimitive.content + "?access_token=" + join["token"]!!.jsonPrimitive.content).build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = Api.json.parseToJsonElement(text).jsonObject
                // Only frames of type "data" are kept. The topic may be absent, which stores null.
                // The payload is base64 (flags 0, the default) of a JSON object, and anything else
                // throws inside the listener.
                if (o["type"]!!.jsonPrimitive.content == "data") got += o["topic"]?.jsonPrimitive?.content to
                    Api.json.parseToJsonElement(String(Base64.decode(o["payload"]!!.jsonPrimitive.content, 0))).jsonObject
            }
        })

    /**
     * Mirrors the decoding in `onMessage`. NO_WRAP keeps line breaks out of the base64 so that it
     * stays one JSON string value. The result is `WebSocket.send`'s Boolean, which tells whether
     * the frame was queued.
     */
    fun send(topic: String, payload: JsonObject) = ws.send(buildJsonObject {
        put("type", "data"); put("topic", topic); put("payload", Base64.encodeToString(payload.toString().toByteArray(), Base64.NO_WRAP))
    }.toString())
    /**
     * The app shows a chat packet as "name: text", for example "Live_v1: oi eva".
     */
    fun chat(name: String, text: String) = send("chat", buildJsonObject { put("name", name); put("text", text) })
    /**
     * Matches a topic together with one key's string content. Since `got` keeps every packet, an
     * older match still counts.
     */
    fun has(topic: String, key: String, value: String) = got.any { it.first == topic && it.second[key]?.jsonPrimitive?.content == value }
    /**
     * Code 1000 is the normal WebSocket closure.
     */
    fun close() = ws.close(1000, null)
}

/**
 * Returns the user's balance. When `n` is given, it first sets the balance to `n`, so `coins(id,
 * 50)` both funds the user and returns 50. An unknown id throws an NPE.
 */
fun coins(id: Int, n: Int? = null): Int = synchronized(Backend.server.lock) {
    Backend.server.users[id]!!.also { if (n != null) it.coins = n }.coins
}

/**
 * Runs `endLive` on every live the server holds, all under one lock.
 */
fun endAllLives() = synchronized(Backend.server.lock) { Backend.server.lives.values.forEach { Backend.server.endLive(it) } }

/**
 * `requestId` comes from `System.nanoTime()`, so each call sends a different id. With the default
 * `cardId` 0 and `giftId` 0 the gift is sent without a card.
 */
fun sendGift(p: Peer, liveId: Int, cardId: Int = 0, giftId: Int = 0) = p.post("/gifts/send", buildJsonObject {
    put("toUserId", 0); put("liveId", liveId); put("cardId", cardId); put("giftId", giftId); put("requestId", "${System.nanoTime()}")
})

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class LiveTest : AppTest() {
    // Grants the camera and microphone before every test, so the live screens find both
    // permissions already granted.
    @Before fun perms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @Test fun creatorGoesLiveWithCardViewerChatsAndGiftsCreatorEndsAndReportShowsTheGift() {
        endAllLives()
        signIn("eva"); launch()
        compose.onNodeWithText("Lives").performClick()
        waitText("Lives agora")
        compose.onNodeWithText("Iniciar live", useUnmergedTree = true).performClick()
        // The "🌹 5" chip shows that the gift list has loaded, and the card form needs it.
        waitText("Preparar live"); waitText("🌹 5")
        compose.onNodeWithText("Título da live").performTextInput("Noite da Eva")
        compose.onNodeWithText("🌹 5").performClick()
        compose.onNodeWithText("Reação em troca").performTextInput("mando um beijo")
        compose.onNodeWithText("+ Adicionar card").performClick()
        waitText("Rosa · 5")
        compose.onNodeWithText("Iniciar live").performClick()

        // The live is created asynchronously by the app, so this polls the server until an open
        // live with this title exists.
        waitFor { synchronized(Backend.server.lock) { Backend.server.lives.values.any { it.title == "Noite da Eva" && it.endedAt == null } } }
        // Picks the newest "Noite da Eva" live, because earlier runs may have left ended ones with
        // the same title.
        val live = synchronized(Backend.server.lock) { Backend.server.lives.values.last { it.title == "Noite da Eva" } }
        val card = live.cards.single()
        assertEquals("mando um beijo" to "Rosa", card.action to card.gift.name)
        val eva = Peer.login("eva")
        // The creator's saved cards come back from the API with the one just added first.
        assertEquals(card.id, eva.get("/me/live-cards").jsonArray[0].jsonObject["id"]!!.jsonPrimitive.int)

        // Waits until the creator's app has joined the room "live-<id>", so that the viewer's
        // entry and chat reach a connected screen.
        waitFor { Backend.server.roomMembers("live-${live.id}").isNotEmpty() }
        val v = Peer.signUp("live_v1"); coins(v.id, 50)
        val room = RoomPeer(v.post("/lives/${live.id}/join").jsonObject)
        waitText("Live_v1 entrou"); waitText("1 assistindo")
        room.chat("Live_v1", "oi eva")
        waitText("Live_v1: oi eva")
        compose.onNodeWithText("Comente…").performTextInput("bem-vindos")
        compose.onNodeWithContentDescription("Enviar").performClick()
        waitFor { room.has("chat", "text", "bem-vindos") }

        // The card's gift is the 5-coin Rosa, so the viewer's balance goes from 50 to 45.
        sendGift(v, live.id, card.id)
        waitText("Live_v1 enviou Rosa\nmando um beijo")
        waitText("enviou 🌹 Rosa · pediu: mando um beijo")
        compose.onNodeWithText("5").assertExists()
        assertEquals(45, coins(v.id))

        compose.onNodeWithContentDescription("Encerrar live").performClick()
        // Ending the live from the UI sends a "system" packet of type "live_ended" to everyone in
        // the room.
        waitFor { room.has("system", "type", "live_ended") }
        waitText("Quem mais te presenteou"); waitText("Live_v1")
        room.close()
    }

    @Test fun clientWatchesChatsSendsCardGiftRunsShortOfCoinsAndSeesTheEnd() {
        endAllLives()
        // The client starts with 10 coins, enough for the 5-coin card but not for the 500-coin
        // one.
        val c = Peer.signUp("live_c1"); coins(c.id, 10)
        val host = Peer.login("diego"); val hostId = host.id
        synchronized(Backend.server.lock) {
            val gifts = Backend.server.seed.gifts
            // Sets the host's cards directly in server state under the lock: 9001 "danço" costs 5
            // coins and 9002 "canto" costs 500.
            Backend.server.liveCards[hostId] = listOf(LiveCard(9001, "danço", gifts.first { it.coins == 5 }), LiveCard(9002, "canto", gifts.first { it.coins == 500 }))
        }
        signIn("live_c1"); launch()
        compose.onNodeWithText("Lives").performClick()
        waitText("Ninguém ao vivo agora")

        // The host's `POST /lives` answer holds the `live` object and the room credentials, so the
        // same object opens the host's RoomPeer.
        val live = host.post("/lives", buildJsonObject { put("title", "Papo do Diego") }).jsonObject
        val id = live["live"]!!.jsonObject["id"]!!.jsonPrimitive.int
        val room = RoomPeer(live)
        // The list showed no lives, so a pull-down on the first scrollable node refreshes it.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        waitText("Papo do Diego")
        compose.onNodeWithText("Papo do Diego").performClick()
        waitText("1 assistindo")

        compose.onNodeWithText("Comente…").performTextInput("oi diego")
        compose.onNodeWithContentDescription("Enviar").performClick()
        waitFor { room.has("chat", "text", "oi diego") }
        room.chat("Diego", "bem-vinda")
        waitText("Diego: bem-vinda")

        compose.onNodeWithText("danço", substring = true).performClick()
        // Worked check: 10 − 5 = 5 coins, and the host's room receives a "gift" packet with action
        // "danço".
        waitFor { coins(c.id) == 5 && room.has("gift", "action", "danço") }
        compose.onNodeWithText("canto", substring = true).performClick()
        waitText("Moedas insuficientes")
        // The refused 500-coin card leaves the balance at 5.
        assertEquals(5, coins(c.id))
        compose.onNodeWithText("Recarregar agora").performClick()
        waitText("Comprar moedas")

        compose.onNodeWithText("Lives").performClick()
        waitText("Papo do Diego")
        compose.onNodeWithText("Papo do Diego").performClick()
        waitText("Comente…")
        // The live is ended through the API while the client is watching. The app learns of this
        // from the server, not from the UI.
        host.post("/lives/$id/end")
        waitText("A live terminou")
        room.close()

        // a live whose room can't be reached shows the error, and the app goes on
        host.post("/lives", buildJsonObject { put("title", "Diego de novo") })
        // A GET route for "rtc" is put at index 0, ahead of the existing routes, and answers 503.
        // The `finally` removes index 0 again, so later tests see the normal routes.
        Backend.server.routes.add(0, Route("GET", listOf("rtc"), false) { fail(503, "unavailable") })
        try {
            compose.onNodeWithText("Voltar").performClick()
            compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
            waitText("Diego de novo")
            compose.onNodeWithText("Diego de novo").performClick()
            waitText("Sem conexão. Verifique sua internet.")
        } finally { Backend.server.routes.removeAt(0) }
    }
}
