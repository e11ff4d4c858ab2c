/*
 * Tests the wallet screen: the balance, the list of coin packages, purchase history, the Pix
 * checkout and its approval, the payment-method choice when cards are enabled, how the checkout
 * closes on cancel or timeout, and withdrawals. The server side moves under the test's control:
 * `payOrder`, direct status changes made under the server lock, and `rejectWithdrawal` stand in
 * for the payment and payout systems. `paymentMethods` is server-wide, so the `@After` hook resets
 * it to the default after every test, and card checkout can't carry into later tests.
 */
package com.elromex.machtlove.wallet

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.elromex.machtlove.AnyThreadToast
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.PaymentMethods
import com.elromex.machtlove.server.OrderRec
import com.elromex.machtlove.server.payOrder
import com.elromex.machtlove.server.rejectWithdrawal
import com.elromex.machtlove.ui.common.brl
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class WalletTest : AppTest() {
    @After fun cardOff() { Backend.server.paymentMethods = PaymentMethods() }

    private fun openWallet(login: String) {
        signIn(login); launch()
        waitText("Carteira"); compose.onNodeWithText("Carteira").performClick()
        waitText("Suas moedas")
    }

    /**
     * Needs exactly one scrollable node on screen. It matches by substring, so "Seus ganhos" finds
     * longer labels too.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    /**
     * Waits up to 10 seconds for exactly this toast text, unlike the prefix match of the profile
     * helpers.
     */
    private fun toast(text: String) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
    /**
     * The last order of this user in the server's map order.
     */
    private fun lastOrder(uid: Int): OrderRec = synchronized(Backend.server.lock) { Backend.server.orders.values.last { it.userId == uid } }
    /**
     * Taps the first package by its price label and returns the order record the server created
     * for this user.
     */
    private fun buyFirst(peer: Peer): OrderRec {
        val uid = peer.id
        compose.onNodeWithText(brl(Backend.server.seed.packages[0].priceCents)).performClick()
        waitText("Pague com Pix")
        return lastOrder(uid)
    }

    @Test fun walletShowsCoinsPackagesAndHistory() {
        val peer = Peer.signUp("wallet_h1")
        // Package 2 is ordered over Pix and paid on the server before the app opens, so the
        // balance and history show its 270 coins.
        val order = peer.post("/orders", buildJsonObject { put("packageId", 2); put("method", "pix") }).jsonObject["id"]!!.jsonPrimitive.int
        Backend.server.payOrder(order)
        openWallet("wallet_h1")
        waitText("270")
        compose.onNodeWithText("270").assertExists()
        Backend.server.seed.packages.forEach { scrollTo(brl(it.priceCents)); compose.onNodeWithText("● ${it.coins}").assertExists() }
        scrollTo("Compra de moedas")
        compose.onNodeWithText("+270").assertExists()
        // The history row shows the order's day as dd/MM, taken in UTC.
        compose.onNodeWithText(DateTimeFormatter.ofPattern("dd/MM").format(LocalDate.now(ZoneOffset.UTC))).assertExists()
    }

    @Test fun buyingShowsPixCheckoutAndPaidOrderIsApproved() {
        val peer = Peer.signUp("wallet_b1")
        openWallet("wallet_b1")
        val o = buyFirst(peer)
        // A new checkout order stays "pending" until the server pays it.
        assertEquals("pending", o.status)
        compose.onNodeWithText(o.pixCode).assertExists()
        compose.onNodeWithText("${brl(o.priceCents)} → ${o.coins} moedas").assertExists()
        waitText("expira em 30:00")
        Backend.server.payOrder(o.id)
        waitText("Pagamento aprovado!")
        compose.onNodeWithText("+${o.coins} moedas").assertExists()
        compose.onNodeWithText("Continuar").performClick()
        // "Continuar" closes the approval dialog, and the new balance must then appear on the
        // wallet.
        compose.waitUntil(10_000) { !shown("Pagamento aprovado!") && compose.onAllNodesWithText("${o.coins}").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun cardOnAsksForTheMethodFirst() {
        Backend.server.paymentMethods = PaymentMethods(card = true)
        val peer = Peer.signUp("wallet_m1")
        openWallet("wallet_m1")
        compose.onNodeWithText(brl(Backend.server.seed.packages[0].priceCents)).performClick()
        waitText("Como você quer pagar?")
        compose.onNodeWithText("Cartão de crédito ou débito").performClick()
        // With cards enabled, card payment still fails with a toast, and the package must be
        // tapped again to choose Pix.
        toast("Pagamento com cartão indisponível no momento")
        compose.onNodeWithText(brl(Backend.server.seed.packages[0].priceCents)).performClick()
        compose.onNodeWithText("Pix").performClick()
        waitText("Pague com Pix")
        assertEquals("pix", lastOrder(peer.id).method)
    }

    @Test fun unpaidCheckoutClosesWhenCanceledOrWhenTheCountdownEnds() {
        val peer = Peer.signUp("wallet_t1")
        openWallet("wallet_t1")
        val canceled = buyFirst(peer)
        // Cancels the order on the server only. The app learns of this by polling, then shows the
        // toast and closes the checkout.
        synchronized(Backend.server.lock) { canceled.status = "canceled" }
        toast("Pedido cancelado ou expirado")
        compose.waitUntil { !shown("Pague com Pix") }
        // Clears the last toast so the later check can show that the timeout shows none.
        ShadowToast.reset()
        val o = buyFirst(peer)
        // With the clock stepped by hand, 30 minutes pass in seconds of real time.
        compose.mainClock.autoAdvance = false
        // 600 polls of the order before the 30:00 countdown ends; each waits for the backend's answer
        val end = System.currentTimeMillis() + 25_000
        // Each step moves 3,000 ms and each round makes 50 steps, so a round covers 150 s. 1,800 s
        // of countdown needs 12 rounds, and the 25-second real-time limit stops a hang.
        while (shown("Pague com Pix") && System.currentTimeMillis() < end) repeat(50) { compose.mainClock.advanceTimeBy(3000, true); Thread.sleep(5) }
        assertFalse(shown("Pague com Pix"))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // The timeout closes the checkout without a toast and leaves the same order pending on the
        // server.
        assertEquals("pending", lastOrder(peer.id).also { assertEquals(o.id, it.id) }.status)
    }

    @Test fun withdrawalBelowMinimumIsRefusedAndOneAboveIsListed() {
        openWallet("ana")
        scrollTo("Seus ganhos")
        val min = Backend.server.settings.withdrawalMinCents
        val inDialog = hasAnyAncestor(isDialog())
        fun request(cents: Int) {
            compose.onNodeWithText("Sacar").performClick()
            // Formats cents as "reais,cents". For example, 4999 becomes "49,99".
            compose.onNode(hasSetTextAction()).performTextReplacement("%d,%02d".format(cents / 100, cents % 100))
            // Both the screen and the dialog have a "Sacar" button, so only the one inside the
            // dialog is clicked.
            compose.onNode(hasText("Sacar") and inDialog).performClick()
        }
        request(min - 1)
        // One cent under the minimum is refused, and the dialog stays open until "Cancelar".
        toast("Mínimo ${brl(min)}")
        compose.onNode(hasText("Cancelar") and inDialog).performClick()
        request(min + 1000)
        toast("Recebido — pago em até 5 dias úteis")
        waitText("Em análise")
        compose.onNodeWithText("Saque ${brl(min + 1000)}").assertExists()
        // Even the exact minimum is refused while the earlier request is still in progress.
        request(min)
        toast("Você já tem um saque em andamento")
        val id = synchronized(Backend.server.lock) { Backend.server.withdrawals.values.last { it.status == "requested" }.id }
        // The rejection with its reason happens on the server. The wallet then shows "Recusado"
        // and the reason.
        Backend.server.rejectWithdrawal(id, "Chave Pix recusada")
        compose.onNode(hasText("Cancelar") and inDialog).performClick()
        waitText("Recusado")
        compose.onNodeWithText("Chave Pix recusada").assertExists()
    }
}
