/*
 * Tests the Explore screen: greeting and coin balance, creator cards, filter chips, sort menu, the
 * 15-second reload, pull to refresh, the random-call card and the status priority of
 * creatorStatus. Also holds helpers the other tests in this package use: OwnCreator, buyCoins,
 * grantCallPermissions and the card, has and pos lookups on ComposeTestRule. FakeList replaces the
 * backend's GET creators route so that requests from the FAKED user alone fail or come back empty,
 * as its mode says; the change is installed once per backend instance.
 */
package com.elromex.machtlove.explore

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Creator
import com.elromex.machtlove.server.Route
import com.elromex.machtlove.server.StubServer
import com.elromex.machtlove.server.fail
import com.elromex.machtlove.server.payOrder
import com.elromex.machtlove.ui.explore.creatorStatus
import com.elromex.machtlove.ui.theme.Busy
import com.elromex.machtlove.ui.theme.LiveRed
import com.elromex.machtlove.ui.theme.Online
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp")
class ExploreTest : AppTest() {
    @Test fun greetsWithNameAndCoinsAndListsCreators() {
        // Coins are bought before sign-in, so the greeting already shows a balance of 100.
        buyCoins(Peer.signUp("explore_u1"))
        val c = OwnCreator("explore_c1").online()
        signIn("explore_u1"); launch()
        waitText("Olá, Explore_u1"); waitText("Explore_c1")
        compose.onNodeWithText("100").assertExists()
        // Her card shows status, the NOVO badge and her 30-coin video price per minute.
        compose.card("Explore_c1").assert(hasText("Disponível")).assert(hasText("NOVO")).assert(hasText("30/min"))
        compose.card("Eva").assert(hasText("NOVO")).assert(hasText("10/min"))
        compose.card("Ana").assert(hasText("40/min")).assert(hasText("NOVO").not())
        c.offline()
    }

    @Test fun filterNarrowsTheGridToMatchingCreators() {
        Peer.signUp("explore_u2"); signIn("explore_u2"); launch()
        waitText("Ana")
        chip("Homens"); waitText("Diego")
        // After a filter, cards outside it must be gone; has looks only at clickable nodes.
        check(!compose.has("Ana") && !compose.has("Eva"))
        chip("Novas"); waitText("Eva")
        check(!compose.has("Ana") && !compose.has("Diego"))
    }

    @Test fun listReloadsEveryFifteenSeconds() {
        Peer.signUp("explore_u4"); signIn("explore_u4"); launch()
        waitText("Ana")
        OwnCreator("explore_p7")  // joins after the list has loaded
        // Advancing the test clock by 15 s fires the periodic reload; she joined after the first
        // load, so she can only come from that reload.
        compose.mainClock.advanceTimeBy(15_000)
        waitText("Explore_p7")
    }

    @Test fun sortChangesTheOrder() {
        Peer.signUp("explore_u3"); signIn("explore_u3"); launch()
        chip("Mulheres"); waitText("Eva")
        fun sort(label: String) {
            compose.onNodeWithContentDescription("Classificar").performClick(); compose.onNodeWithText(label).performClick()
        }
        // Both cards must exist before pos is read, since fetchSemanticsNode fails on a missing
        // node.
        fun before(a: String, b: String) = compose.has(a) && compose.has(b) && compose.pos(a) < compose.pos(b)
        // Reordering is asynchronous, hence waitFor; ascending price puts Eva (10/min) first and
        // Ana (40/min) last.
        sort("Menor preço"); waitFor { before("Eva", "Bia") && before("Bia", "Ana") }
        sort("Maior preço"); waitFor { before("Ana", "Bia") && before("Bia", "Eva") }
    }

    @Test fun pullToRefreshAndTheListHints() {
        Peer.signUp(FAKED); signIn(FAKED); launch()
        waitText("Ana")
        // Setting mode installs the faked route; the wait sees the server count a failure, and
        // waitForIdle lets the UI settle.
        FakeList.mode = "fail"; pull(); compose.waitUntil(10_000) { FakeList.failed > 0 }; compose.waitForIdle()
        // a failed reload keeps the cards and shows no error
        check(compose.has("Ana") && !compose.has(ERROR))
        val failed = FakeList.failed
        // The failure count is taken first, so the wait needs a new failure from the filter
        // reload; this time the error text shows.
        chip("Trans"); compose.waitUntil(10_000) { FakeList.failed > failed }; waitText(ERROR)
        FakeList.mode = "empty"; pull(); waitText("Ninguém por aqui agora. Volte daqui a pouco!")
        // With mode cleared, answers are real again; this new user follows no one, so "Seguindo"
        // is empty.
        FakeList.mode = null
        chip("Seguindo"); waitText("Você ainda não segue ninguém.")
    }

    @Test fun randomCardStartsARandomCallAndShowsFreeCallsLeft() {
        val me = Peer.signUp("explore_r1")
        val c = OwnCreator("explore_c2").online()
        grantCallPermissions()
        signIn("explore_r1"); launch()
        // The welcome text embeds the server's freeCallSeconds setting.
        waitText("Você tem 1 chamada(s) grátis de ${Backend.server.settings.freeCallSeconds} s de boas-vindas!")
        compose.onNodeWithText("Vídeo").performClick()
        waitFor { com.elromex.machtlove.call.CallController.ui.value.callId != null }
        // The backend holds a random, free video call for this client.
        check(Backend.server.calls.values.any { it.clientId == me.id && it.random && it.free && it.kind == "video" })
        // Hangs up, waits for Ended and dismisses, so the call controller is reset when the test
        // finishes.
        com.elromex.machtlove.call.CallController.run { hangup(); waitFor { ui.value.phase == com.elromex.machtlove.call.Phase.Ended }; dismiss() }
        c.offline()
    }

    @Test fun creatorStatusFollowsPriority() {
        val c = Creator(1, "x", "X")
        // Live wins even with every other flag set; each following line drops the top flag, down
        // to Offline with none.
        assertEquals(LiveRed to "Ao vivo", creatorStatus(c.copy(liveId = 3, busy = true, available = true, online = true)))
        assertEquals(Busy to "Em chamada", creatorStatus(c.copy(busy = true, available = true, online = true)))
        assertEquals(Online to "Disponível", creatorStatus(c.copy(available = true, online = true)))
        // Online but not available shows the Busy color with the text "Online".
        assertEquals(Busy to "Online", creatorStatus(c.copy(online = true)))
        assertEquals(Color.Gray to "Offline", creatorStatus(c))
    }

    private fun chip(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Drags 30 × 25 = 750 px down from y = 300 on the scrollable list, then waits for idle.
     */
    private fun pull() = compose.onNode(hasScrollToIndexAction()).performTouchInput { down(Offset(centerX, 300f)); repeat(30) { moveBy(Offset(0f, 25f)) }; up() }.also { compose.waitForIdle() }

    companion object {
        const val FAKED = "explore_h1"
        const val ERROR = "Não foi possível carregar. Puxe para atualizar."
    }
}

/** The creators list as the stand-in answers it to [ExploreTest.FAKED] only: failing or empty when [mode] says so. */
object FakeList {
    /**
     * Each assignment also runs install, so the test only has to set mode.
     */
    @Volatile var mode: String? = null
        set(v) { field = v; install() }
    /**
     * Incremented by the route handler and polled by the test.
     */
    @Volatile var failed = 0
    /**
     * Remembers which server got the route, so it is swapped once per server.
     */
    private var on: StubServer? = null

    /** Puts the faked route on the backend of the moment (a failed test renews it). */
    private fun install() {
        val s = Backend.server
        if (on === s) return
        on = s
        // indexOfFirst gives -1 when the route is missing, and the lookup on the next line then
        // throws.
        val i = s.routes.indexOfFirst { it.method == "GET" && it.segs == listOf("creators") }
        val orig = s.routes[i]
        s.routes[i] = Route("GET", orig.segs, true) {
            // takeIf yields null for every other user, so only FAKED sees failures or empty lists;
            // all others reach the original handler.
            when (mode.takeIf { me.username == ExploreTest.FAKED }) {
                "fail" -> { failed++; fail(500, "server_error") }
                "empty" -> JsonArray(emptyList())
                else -> orig.handler(this)
            }
        }
    }
}

/**
 * One client shared by all OwnCreator sockets.
 */
private val http = OkHttpClient()

/** A creator of this area's own (category trans, video 30, voice 15); online() opens her realtime socket with availability on. */
class OwnCreator(name: String) {
    // Signs up and applies as a creator in category trans, video 30, voice 15.
    val peer = Peer.signUp(name).apply {
        post("/creator/apply", buildJsonObject { put("category", "trans"); put("priceVideo", 30); put("priceAudio", 15) })
    }
    val id = peer.id
    // Reads the server's user on every access; getValue throws if the id is missing.
    val account get() = Backend.server.users.getValue(id)
    private var ws: WebSocket? = null

    fun online() = apply {
        // Availability is set straight on the server, under its lock, before the socket opens.
        synchronized(Backend.server.lock) { account.creator!!.available = true }
        // Swapping "http" for "ws" also turns "https" into "wss"; the listener ignores every
        // event.
        ws = http.newWebSocket(Request.Builder().url(Backend.url.replace("http", "ws") + "/ws?token=" + peer.token).build(), object : WebSocketListener() {})
        until { Backend.server.isOnline(id) }
    }

    // 1000 is the normal-closure code; the call then waits until the server drops her.
    fun offline() { ws?.close(1000, null); until { !Backend.server.isOnline(id) } }

    // Polls 200 times at 20 ms, about 4 s, then fails with "timed out".
    private fun until(what: () -> Boolean) { repeat(200) { if (what()) return; Thread.sleep(20) }; error("timed out") }
}

/** 100 coins bought with a pix order that the back office marks paid. */
fun buyCoins(p: Peer) {
    // Orders package 1 by pix and has the server mark that order paid by the id from the response.
    Backend.server.payOrder(p.post("/orders", buildJsonObject { put("packageId", 1); put("method", "pix") }).jsonObject["id"]!!.jsonPrimitive.int)
}

/**
 * Grants camera and microphone on the Robolectric application, so call screens can start.
 */
fun grantCallPermissions() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)

/** The creator card (one clickable node) that shows [name]. */
fun ComposeTestRule.card(name: String) = onNode(hasClickAction() and hasText(name))
/**
 * Only clickable nodes count, so the same text on a chip or header does not match.
 */
fun ComposeTestRule.has(name: String) = onAllNodes(hasClickAction() and hasText(name)).fetchSemanticsNodes().isNotEmpty()
/**
 * Orders cards by row, then column: top 100, left 180 gives 1_000_180, which sorts before top 120,
 * left 0 at 1_200_000, as long as left stays below 10 000.
 */
fun ComposeTestRule.pos(name: String) = card(name).fetchSemanticsNode().boundsInRoot.let { it.top * 10_000 + it.left }
