/*
 * Drives the chat screens end to end against the in-process backend. Each test signs the app in as
 * a new user, launches it and waits until the server lists its realtime socket as online. Other
 * accounts then act through Peer, so the UI has to react to live message events rather than to a
 * reload it started itself. Small helpers cover the repeated steps: say posts a message as a peer,
 * open waits for a text and taps it, send types into the text field and taps the send icon. unread
 * reads the backend through the app's own Api.
 */
package com.elromex.machtlove.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.elromex.machtlove.AnyThreadToast
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.PASSWORD
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class], qualifiers = "w360dp-h3000dp")
class ChatTest : AppTest() {
    private fun Peer.say(to: Int, body: String) = post("/messages", buildJsonObject { put("toUserId", to); put("body", body) })
    /**
     * Builds a Peer from the token the app stored, so it only works after signIn has filled
     * Store.token; the !! throws before that.
     */
    private fun myId() = Peer(Store.token!!).id
    /**
     * Counts every matching node, so it stays true when a text shows more than once, where
     * onNodeWithText would fail on the duplicate.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Signs up on the backend first, then signs the app in, and returns the new user's id.
     */
    private fun newUser(name: String): Int { Peer.signUp(name); signIn(name); return myId() }
    /** Launches the app and waits until its realtime socket is on the backend. */
    private fun start(me: Int) { launch(); waitFor { Backend.server.isOnline(me) } }
    /** The unread count of the conversation with [partner], as the backend answers the app. */
    private fun unread(partner: String) = runBlocking { Api.service.conversations() }.single { it.user.username == partner }.unread
    /**
     * Waits for the text first, so the click is not attempted on a node that is not composed yet.
     */
    private fun open(text: String) { waitText(text); compose.onNodeWithText(text).performClick() }
    private fun send(text: String) {
        // onNode needs exactly one editable field on screen; zero or several make it fail.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Enviar").performClick()
    }

    @Test fun inboxShowsUnreadBadgeOnArrivalAndOpeningReadsThread() {
        val me = newUser("chat_in1")
        start(me)
        open("Mensagens")
        waitText("Nenhuma conversa ainda")
        val bia = Peer.login("bia")
        // Sends "oi 0" and "oi 1"; the row shows the latest body and a badge of 2.
        repeat(2) { bia.say(me, "oi $it") }
        // The open list reloads on each message event: two unread show as "2".
        compose.waitUntil(10_000) { has("oi 1") && has("2") }
        // above nine the small badge shows "9+"
        repeat(8) { bia.say(me, "oi ${it + 2}") }
        // Eight more make ten unread, "oi 2" to "oi 9", so the badge caps at "9+".
        compose.waitUntil(10_000) { has("oi 9") && has("9+") }
        assertTrue(!has("Nenhuma conversa ainda"))
        open("Bia")
        // Reading the thread clears its count on the backend, which happens asynchronously, so the
        // check polls.
        compose.waitUntil(10_000) { unread("bia") == 0 }
        // "oi 0" is the oldest message, so the thread shows the full history and not only what
        // arrived live.
        waitText("oi 0")
    }

    @Test fun creatorProfileOpensThreadWhereMessagesGoBothWays() {
        val me = newUser("chat_th1")
        start(me)
        open("Carla")
        open("Conversa de texto")
        // With the field empty, Send is disabled.
        compose.onNodeWithContentDescription("Enviar").assertIsNotEnabled()
        // The padded text checks trimming: both the bubble and the stored body must read "Oi
        // Carla".
        send("  Oi Carla  ")
        waitText("Oi Carla")
        val carla = Peer.login("carla")
        // Reads the thread from Carla's side and takes its last body, which is the message just
        // sent.
        assertEquals("Oi Carla", carla.get("/messages/$me").jsonArray.last().jsonObject["body"]!!.jsonPrimitive.content)
        // Diego writes before Carla replies, so the check after her reply has a message that must
        // stay out of this thread.
        Peer.login("diego").say(me, "De Diego")
        carla.say(me, "Oi, tudo bem?")
        waitText("Oi, tudo bem?")
        // Only the partner's messages join the open thread; own ones sit at the end, hers at the start.
        assertTrue(!has("De Diego"))
        val mine = compose.onNodeWithText("Oi Carla").fetchSemanticsNode().boundsInRoot
        val hers = compose.onNodeWithText("Oi, tudo bem?").fetchSemanticsNode().boundsInRoot
        // Own bubbles lie further right on both edges; the assertion message prints both
        // rectangles on failure.
        assertTrue("$mine vs $hers", mine.right > hers.right && mine.left > hers.left)
        // The open thread re-reads itself on arrival, so her reply is read on the backend.
        compose.waitUntil(10_000) { unread("carla") == 0 }
    }

    @Test fun refusedSendRestoresTextAndShowsWhy() {
        val c = Peer.signUp("chat_f1c")
        // c becomes a creator (category mulher, video 20, audio 10) before she writes.
        c.post("/creator/apply", buildJsonObject { put("category", "mulher"); put("priceVideo", 20); put("priceAudio", 10) })
        val me = newUser("chat_f1")
        // Sent before launch, so the conversation is there when the inbox first loads.
        c.say(me, "Olá")
        start(me)
        open("Mensagens")
        open("Chat_f1c")
        waitText("Olá")
        // Her account is gone: the backend refuses with not_allowed.
        c.post("/me/delete", buildJsonObject { put("password", PASSWORD) })
        send("Volto já")
        // The refusal surfaces as a toast, read through ShadowToast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Você não pode mandar mensagem para essa pessoa" }
        // The typed draft is back in the field after the failed send.
        compose.onNode(hasSetTextAction()).assertTextContains("Volto já")
    }
}
