/*
 * Runs one-to-one calls end to end, between the app and "phones" of other users that connect
 * straight to the backend. A Phone holds a peer's realtime socket and, once it joins, the call's
 * room socket, and it collects every JSON frame in arrival order. Each test sets up users and
 * coins on the StubServer, some under its lock, then starts or answers a call through the UI or
 * CallController. It follows the call through ui, the CallController.ui state, and through the
 * frames the peer receives. endCall puts CallController back in Idle after every test, so the next
 * one starts clean.
 */
package com.elromex.machtlove.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.server.post
import com.elromex.machtlove.server.roomMembers
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Reads a field as string content, so numbers and booleans come back as text: "free" is compared
 * to "true" and ids need toInt.
 */
private fun JsonElement.s(k: String) = jsonObject[k]!!.jsonPrimitive.content
private val server get() = Backend.server
/**
 * Read fresh on each access, so waits and asserts always see CallController's current state.
 */
private val ui get() = CallController.ui.value

/** Another phone of [peer]: its realtime socket (events in order) and, in a call, the call's room socket. */
class Phone(val peer: Peer) {
    /**
     * CopyOnWriteArrayList, because OkHttp's listener threads append frames while the test thread
     * reads them.
     */
    val events = CopyOnWriteArrayList<JsonObject>()
    val roomData = CopyOnWriteArrayList<JsonObject>()
    private val sockets = mutableListOf<WebSocket>()
    /**
     * Swapping "http" for "ws" also turns https into wss, and the token goes in the query string.
     */
    init { open(Backend.url.replace("http", "ws") + "/ws?token=${peer.token}", events) }
    private fun open(url: String, into: MutableList<JsonObject>) {
        sockets += http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Every text frame is parsed as a JSON object and appended to the list this socket was
            // opened with.
            override fun onMessage(webSocket: WebSocket, text: String) { into += Api.json.parseToJsonElement(text).jsonObject }
        })
    }
    /** Joins the room as the LiveKit stand-in does, with the URL and token the backend handed out. */
    fun join(j: JsonElement) = open("${j.s("livekitUrl")}?access_token=${j.s("token")}", roomData)
    /**
     * Closes the realtime socket and any room socket with the normal-closure code 1000.
     */
    fun close() = sockets.forEach { it.close(1000, null) }
    companion object { private val http = OkHttpClient() }
}

// A 360 dp phone: the in-call row (five buttons for a client) must leave "Desligar" its size
@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner::class)
class CallTest : AppTest() {
    private val phones = mutableListOf<Phone>()

    /**
     * getValue throws if the peer's id is not a user on the server.
     */
    private fun account(p: Peer) = server.users.getValue(p.id)
    /**
     * Posts an "admin_adjust" entry of n "coins" for the account under the server's lock. The call
     * test relies on a fresh client having no coins besides these.
     */
    private fun coins(p: Peer, n: Int) = account(p).let { synchronized(server.lock) { server.post(it, "coins", n, "admin_adjust") } }
    /**
     * Applies over HTTP with a video price of 20 by default and an audio price of 5, then marks
     * the profile available directly.
     */
    private fun creator(name: String, price: Int = 20) = Peer.signUp(name).also {
        it.post("/creator/apply", buildJsonObject { put("category", "mulher"); put("priceVideo", price); put("priceAudio", 5) })
        account(it).let { a -> synchronized(server.lock) { a.creator!!.available = true } }
    }
    /**
     * Waits until the server counts the peer online, so that calls and random matches can reach
     * them.
     */
    private fun phone(p: Peer) = Phone(p).also { phones += it; waitFor { server.isOnline(p.id) } }
    /**
     * Waits for any event of the type and returns the latest one, so a later event of the same
     * type replaces the earlier one.
     */
    private fun Phone.event(type: String): JsonObject { waitFor { events.any { it.s("type") == type } }; return events.last { it.s("type") == type } }
    /**
     * Accepts the latest incoming call, joins its room with the accept response, and returns the
     * call id.
     */
    private fun Phone.accept(): Int = event("incoming_call").s("callId").toInt().also { join(peer.post("/calls/$it/accept")) }
    /**
     * Matches text or content description, because the in-call buttons are icons with
     * descriptions.
     */
    private fun click(label: String) {
        val m = hasText(label) or hasContentDescription(label)
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // onFirst picks one node when several match. The scroll is wrapped in runCatching, since
        // it fails for nodes outside a scrollable container.
        compose.onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Camera, microphone and notification permissions are granted before launch, so the app does
     * not stop to ask.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    @After fun endCall() {
        // The phones are closed first, so their sockets do not keep the creators online into the
        // next test.
        phones.forEach { it.close() }
        // A hangup after the end would end the dismissed call again ("canceled") for the next test.
        if (ui.phase != Phase.Idle && ui.phase != Phase.Ended) CallController.hangup()
        // A timeout here is swallowed so teardown still reaches dismiss, which returns the
        // controller to Idle.
        runCatching { waitFor { ui.phase == Phase.Ended || ui.phase == Phase.Idle } }; CallController.dismiss()
    }

    @Test fun clientCallsCreatorFromHerProfile() {
        val cr = phone(creator("call_cr1"))
        val client = Peer.signUp("call_c1"); coins(client, 400)
        grant(); signIn("call_c1"); launch()
        // Opens the "Online" list, where the available creator is expected to appear.
        click("Online")
        // Scrolling is retried until it succeeds, because the list fills asynchronously and the
        // name may not be there yet.
        compose.waitUntil(10_000) { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Call_cr1")) }.isSuccess }
        click("Call_cr1"); click("Chamada de vídeo")
        // The 20 coins per minute come from the default video price given in creator().
        waitText("Chamando… (20 moedas/min)")
        val id = cr.accept()
        waitFor { ui.phase == Phase.Active }
        // Both phones are in the call's room: the app's through the LiveKit stand-in
        assertTrue(server.roomMembers("call-$id").containsAll(listOf("${client.id}", "${cr.peer.id}")))
        // a minute is charged and the coins on the call screen drop
        waitFor { Store.me.value!!.coins < 400 && shown("${Store.me.value!!.coins}") }
        // the microphone and camera go off and on with their buttons, in the room too, and the camera flips
        val local = CallController.room!!.localParticipant
        // The !! assumes the track is already published, which holds once the call is Active.
        fun muted(source: Track.Source) = local.getTrackPublication(source)!!.muted
        click("Microfone"); waitFor { !ui.micOn && muted(Track.Source.MICROPHONE) }
        // Turning the camera off must also clear the local preview.
        click("Câmera"); waitFor { !ui.camOn && muted(Track.Source.CAMERA) && ui.localVideo == null }
        click("Câmera"); waitFor { ui.camOn && !muted(Track.Source.CAMERA) }
        click("Virar câmera")
        // After the flip, the camera track's options must report the back camera.
        assertEquals(CameraPosition.BACK, (local.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack).options.position)
        click("Presente")
        click("Rosa")
        waitFor { ui.lastGift?.let { it.from == "Você" && it.name == "Rosa" } == true }
        // The creator's phone must get the gift both as a room frame on topic "gift" and as a
        // "gift" socket event.
        waitFor { cr.roomData.any { it["topic"]?.jsonPrimitive?.content == "gift" } && cr.events.any { it.s("type") == "gift" } }
        click("Desligar")
        waitText("Chamada encerrada")
        // The creator's phone receives the reason hangup_client.
        assertEquals("hangup_client", cr.event("call_ended").s("reason"))
        // the profile is refreshed after the call
        waitFor { Store.me.value!!.coins == account(client).coins }
        // After the summary, "Fechar" must bring the controller back to Idle.
        click("Fechar")
        waitFor { ui.phase == Phase.Idle }
    }

    /**
     * The app is the creator here, and the client rings her from a phone.
     */
    @Test fun creatorDeclinesThenAnswersInApp() {
        val me = creator("call_cr2")
        val client = phone(Peer.signUp("call_c2")); coins(client.peer, 400)
        grant(); signIn("call_cr2"); launch()
        waitFor { server.isOnline(me.id) }
        // Rings over HTTP, joins the room with the response, and returns call.id.
        fun ring() = client.peer.post("/calls", buildJsonObject { put("creatorId", me.id); put("kind", "video") })
            .also { client.join(it) }.jsonObject["call"]!!.s("id").toInt()
        val first = ring()
        waitText("Chamada de vídeo recebida")
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // While ringing, a notification with the caller's name is posted as well as the
        // incoming-call screen.
        assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Call_c2 está ligando" })
        click("Recusar")
        waitText("Chamada recusada")
        assertEquals("declined", server.calls[first]!!.endReason)
        // Declining must remove every notification on the calls channel.
        assertTrue(nm.allNotifications.none { it.channelId == Notifier.CH_CALLS })
        click("Fechar")

        val id = ring()
        click("Atender")
        waitFor { ui.phase == Phase.Active }
        waitText("Você está ganhando")
        // a gift reaches the creator by the room and by the socket, with one id: it counts once
        client.peer.post("/gifts/send", buildJsonObject { put("giftId", 1); put("callId", id) })
        waitText("Call_c2 enviou Rosa")
        client.peer.post("/gifts/send", buildJsonObject { put("giftId", 3); put("callId", id) })
        // Gifts 1 and 3 together are worth 25 coins.
        waitFor { ui.giftCoins >= 25 }
        // About 300 ms of looper idling gives any duplicate delivery time to arrive before the
        // exact check.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(30) }
        assertEquals(25, ui.giftCoins)
        // a gift that only the socket brings, with this call's id, is shown and counted too
        server.push(me.id, "gift") {
            // A socket-only gift with id 9999, worth 10 coins, so the total rises from 25 to 35.
            put("callId", id); put("id", 9999); put("gift", buildJsonObject { put("emoji", "⭐"); put("name", "Estrela"); put("coins", 10) })
            put("from", buildJsonObject { put("displayName", "Call_c2") })
        }
        waitText("Call_c2 enviou Estrela")
        assertEquals(35, ui.giftCoins)
        client.peer.post("/calls/$id/hangup")
        waitText("Chamada encerrada")
        waitText("Resumo da chamada"); waitText("com Call_c2")
        // The app's earnings must be refreshed to match the server's account after the call.
        waitFor { Store.me.value!!.earningsCents == account(me).earningsCents }
    }

    @Test fun randomFreeCallFromExplore() {
        val cr = phone(creator("call_cr3"))
        Peer.signUp("call_c3")
        grant(); signIn("call_c3"); launch()
        // "Voz" starts a random voice call, so the creator should see kind "audio" with free set.
        waitText("Conversa aleatória"); click("Voz")
        val incoming = cr.event("incoming_call")
        assertEquals("true", incoming["call"]!!.s("free"))
        assertEquals("audio", incoming["call"]!!.s("kind"))
        cr.accept()
        waitText("Grátis ·")
        // a voice call has no camera, nor its buttons
        assertTrue(!ui.camOn && compose.onAllNodes(hasContentDescription("Câmera") or hasContentDescription("Virar câmera")).fetchSemanticsNodes().isEmpty())
        // The wait is freeCallSeconds plus 5 seconds. With Backend's 6, that is 11,000 ms.
        waitText("Fim da chamada grátis", (server.settings.freeCallSeconds + 5) * 1000L)
        // the refreshed profile has no free call left
        waitText("Suas chamadas grátis acabaram")
        waitText("Recarregar moedas")
    }

    @Test fun balanceRunsOutStrayEventsAndOnlyTheFirstEnd() {
        val cr = phone(creator("call_cr4"))
        val client = Peer.signUp("call_c4"); coins(client, 65)
        grant(); signIn("call_c4"); launch()
        waitText("Conversa aleatória")
        // Calls directly through CallController, skipping the profile UI.
        CallController.call(cr.peer.id, "video", "Call_cr4", null)
        val id = cr.accept()
        waitFor { ui.phase == Phase.Active }
        // events of another call are ignored (the call_minute of this call marks that they were read)
        fun push(type: String, callId: Int, f: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
            server.push(client.id, type) { put("callId", callId); f() }
        // Ids 1000 above the current call belong to no call the app is in.
        push("low_balance", id + 1000); push("call_ended", id + 1000) { put("reason", "admin") }
        push("call_minute", id) { put("coins", 777) }
        waitFor { ui.earnCoins == 777 }
        // The stray low_balance and call_ended must have changed nothing.
        assertEquals(Phase.Active, ui.phase); assertEquals(false, ui.lowBalance)
        // 65 coins at 20 a minute: two minutes leave 25, the third leaves 5 and warns, the fourth can't be paid
        waitText("Suas moedas acabam neste minuto")
        // The summary shows 3 minutes at 20 coins each, 60 coins in all.
        waitText("Moedas acabaram"); waitText("3 min · 60 moedas"); waitText("Recarregar moedas")
        assertEquals("no_balance", ui.endReason)
        // a later end of the same call does not replace the first
        push("call_ended", id) { put("reason", "hangup_creator"); put("minutes", 9) }
        // Coins 778 mark that the late call_ended has been processed, before endReason and minutes
        // are checked.
        push("call_minute", id) { put("coins", 778) }
        waitFor { ui.earnCoins == 778 }
        // Minutes stay at 3 from the first end, not the 9 sent later.
        assertEquals("no_balance", ui.endReason); assertEquals(3, ui.minutes)
        // 65 minus the 60 charged leaves 5.
        waitFor { Store.me.value!!.coins == 5 }
    }

    @Test fun refusedCallsShowTheReasonAndRandomPlaysIntroVideo() {
        val cr = creator("call_cr5"); val ph = phone(cr)
        Peer.signUp("call_c5")
        grant(); signIn("call_c5"); launch()
        waitText("Conversa aleatória")
        // A fresh client with no coins is refused for lack of coins.
        CallController.call(cr.id, "video", "Call_cr5", null)
        waitText("Moedas insuficientes. Recarregue sua carteira.")
        click("Fechar")
        // Closing the creator's only phone takes her offline, so the second call is refused as
        // unavailable.
        ph.close(); waitFor { !server.isOnline(cr.id) }
        CallController.call(cr.id, "video", "Call_cr5", null)
        waitText("Ela não está disponível agora")
        click("Fechar")
        // nobody to ring: a creator with an intro video plays it
        val a = account(cr)
        // The intro video is set directly on the record and cleared in finally, so later tests do
        // not get it.
        synchronized(server.lock) { a.videoUrl = "/files/call_cr5.mp4" }
        try {
            CallController.random("video")
            waitFor { ui.phase == Phase.Active && ui.simVideoUrl != null }
            // The peer name must have moved past the placeholder shown while searching.
            assertTrue(ui.peerName != "Procurando alguém…")
            // a lost room connection ends the call with its reason
            synchronized(server.lock) { server.rooms.getValue("call-${ui.callId}").getValue("${Store.me.value!!.id}").ws }.close(1001, null)
            waitText("A conexão caiu")
        } finally { synchronized(server.lock) { a.videoUrl = null } }
    }
}
