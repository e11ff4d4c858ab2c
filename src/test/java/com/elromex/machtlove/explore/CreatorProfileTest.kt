/*
 * Checks the creator profile as a client sees it: details, photo viewer, follow count, call
 * buttons and the live shortcut. OwnCreator from ExploreTest.kt makes the creator. open signs a
 * new client in and taps her card. When a test changes her state on the backend, by HTTP as a peer
 * or directly under Backend.server.lock, back leaves the profile and reopens it so the screen
 * loads the new status. callButtons checks that both call buttons share one enabled state and that
 * the expected reason line shows.
 */
package com.elromex.machtlove.explore

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Photo
import com.elromex.machtlove.server.approveKyc
import com.elromex.machtlove.server.followers
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp")
class CreatorProfileTest : AppTest() {
    /** Signs a new client in and opens the creator's profile from her card on Explore. */
    private fun open(client: String, c: OwnCreator) {
        // signIn comes before launch, so the app starts already signed in.
        Peer.signUp(client); signIn(client); launch()
        reopen(c)
    }

    private fun reopen(c: OwnCreator) {
        val name = c.account.displayName
        // Only the profile shows this header, so finding it proves the profile opened.
        val header = "@${c.account.username} · ✔ Identidade verificada"
        waitText(name)
        // a tap while the list is being replaced can be lost under load: tap again then
        for (i in 1..3) if (runCatching { compose.card(name).performClick(); waitText(header, 6_000) }.isSuccess) return
        // If all tries failed, this wait runs with the default timeout and fails the test with its
        // own error.
        waitText(header)
    }

    /**
     * Going back and reopening makes the profile load again with her current status.
     */
    private fun back(c: OwnCreator) { compose.onNodeWithContentDescription("Voltar").performClick(); reopen(c) }

    private fun callButtons(enabled: Boolean, reason: String?) {
        for (b in listOf("Chamada de vídeo", "Chamada de voz")) compose.onNodeWithText(b).apply { if (enabled) assertIsEnabled() else assertIsNotEnabled() }
        // With no reason expected, no text containing "Ela " may show; every reason these tests
        // expect starts with it.
        if (reason != null) compose.onNodeWithText(reason).assertExists()
        else check(compose.onAllNodesWithText("Ela ", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun tappingACreatorOpensHerProfile() {
        val c = OwnCreator("explore_p1")
        // Bio and photo are written straight into the server's user object under the server lock.
        synchronized(Backend.server.lock) { c.account.bio = "Bio da explore_p1"; c.account.photos += Photo(1, "/files/explore_p1.jpg") }
        c.online()
        open("explore_v1", c)
        // "30 moedas/min" and "15 moedas/min" are OwnCreator's video and voice prices.
        for (t in listOf("Disponível", "Explore_p1", "0 seguidores", "Bio da explore_p1", "30 moedas/min", "15 moedas/min"))
            compose.onNodeWithText(t).assertExists()
        compose.onNodeWithContentDescription("Foto de Explore_p1").performClick()
        // Tapping her photo opens it full screen as "Foto"; a tap there closes it again.
        compose.onNodeWithContentDescription("Foto").performClick()  // full screen; a tap closes it
        compose.onNodeWithContentDescription("Foto").assertDoesNotExist()
        c.offline()
    }

    @Test fun followRaisesAndUnfollowLowersTheCount() {
        val c = OwnCreator("explore_p2")
        open("explore_v2", c)
        compose.onNodeWithText("0 seguidores").assertExists()
        compose.onNodeWithText("Seguir").performClick(); waitText("1 seguidores")
        // The count is checked on the backend as well as in the UI.
        check(Backend.server.followers(c.id) == 1)
        compose.onNodeWithText("Seguindo ✓").performClick(); waitText("0 seguidores")
        check(Backend.server.followers(c.id) == 0)
    }

    @Test fun callButtonsOnlyWhileSheIsAvailable() {
        val c = OwnCreator("explore_p3").online()
        open("explore_v3", c)
        waitText("Disponível"); callButtons(true, null)
        // The caller needs coins before the backend will start a paid call.
        val caller = Peer.signUp("explore_k3").also(::buyCoins)
        // A video call to her is what makes her status "Em chamada".
        val call = caller.post("/calls", buildJsonObject { put("creatorId", c.id); put("kind", "video") })
        back(c); waitText("Em chamada"); callButtons(false, "Ela está em uma chamada. Tente daqui a pouco.")
        // Hangs up by the call id taken from the response, then takes her offline so the profile
        // reads "Offline".
        caller.post("/calls/${call.jsonObject["call"]!!.jsonObject["id"]!!.jsonPrimitive.int}/hangup")
        c.offline()
        back(c); waitText("Offline"); callButtons(false, "Ela não está disponível para chamadas agora. Mande uma mensagem!")
    }

    @Test fun watchHerLiveWhenSheIsLive() {
        val c = OwnCreator("explore_p4").online()
        // Her KYC is approved on the server before she posts /lives.
        Backend.server.approveKyc(c.id)
        val live = c.peer.post("/lives", buildJsonObject { put("title", "Live da explore_p4") }).jsonObject["live"]!!.jsonObject["id"]!!.jsonPrimitive.int
        try {
            grantCallPermissions()
            open("explore_v4", c)
            waitText("Ao vivo"); callButtons(false, "Ela está ao vivo. Entre na live!")
            compose.onNodeWithText("Assistir live agora").performClick(); waitText("Live da explore_p4")
        } finally { c.peer.post("/lives/$live/end"); c.offline() }
    }
}
