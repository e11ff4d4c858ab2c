/*
 * Drives events from the backend into a signed-in session and checks what the app shows for them.
 * The tests edit the StubServer's records directly under s.lock, or act as other users through
 * Peer. They then call server helpers such as payWithdrawal, approveKyc and closeRankingPeriod and
 * wait for the text each event should show. The second test turns the user into an available,
 * approved creator and checks for the OnlineService start. It then sends the activity to the
 * background and expects a message from another user to arrive as a system notification.
 */
package com.elromex.machtlove.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.call.Notifier
import com.elromex.machtlove.call.OnlineService
import com.elromex.machtlove.data.Realtime
import com.elromex.machtlove.server.CreatorProfile
import com.elromex.machtlove.server.StatRec
import com.elromex.machtlove.server.WithdrawalRec
import com.elromex.machtlove.server.approveKyc
import com.elromex.machtlove.server.closeRankingPeriod
import com.elromex.machtlove.server.payWithdrawal
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Realtime events of a signed-in session: snackbars, "Assistir", OnlineService and background notifications. */
@RunWith(RobolectricTestRunner::class)
class RealtimeEventsTest : AppTest() {
    /**
     * Read on each access, since every test gets its own Application from Robolectric.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read through Backend on each access, because Backend.renew swaps the server after a failed
     * test.
     */
    private val s get() = Backend.server

    @Test fun backOfficeEventsShowSnackbarsAndAssistirOpensTheLive() {
        val me = Peer.signUp("app_ev1"); val uid = me.id
        val diego = Peer.login("diego")
        me.post("/creators/${diego.id}/follow")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        signIn("app_ev1"); launch()
        // No event is triggered until both the app's socket is up and the server counts the user
        // online.
        waitFor { Realtime.connected.value && s.isOnline(uid) }

        // The withdrawal is inserted by hand as "requested" with 5000, taking an id from nextId,
        // all under the server's lock.
        val wid = synchronized(s.lock) {
            WithdrawalRec(s.nextId("withdrawal"), uid, 5000, "pix", "requested", null, Instant.now()).also { s.withdrawals[it.id] = it }.id
        }
        s.payWithdrawal(wid); waitText("Seu saque foi pago!")
        s.approveKyc(uid); waitText("Sua identidade foi verificada!", 15_000)
        // The user is a creator only for this step, with 1,000,000 coins_received, so that closing
        // the daily period ranks them first.
        synchronized(s.lock) { s.users[uid]!!.creator = CreatorProfile("mulher", 5, 10, false); s.stats += StatRec(uid, "coins_received", 1_000_000, Instant.now()) }
        // The finally removes the stats and the creator profile even if closing throws, so nothing
        // of it leaks into later rankings. The event is sent before the wait below.
        try { s.closeRankingPeriod("daily") } finally { synchronized(s.lock) { s.stats.removeAll { it.userId == uid }; s.users[uid]!!.creator = null } }
        waitText("ficou em 1º no ranking do dia", 15_000)

        // The live's id is taken from the live.id field of the response, so the finally can end it
        // whatever happens in between.
        val live = diego.post("/lives", buildJsonObject { put("title", "Live da app_ev1") }).jsonObject["live"]!!.jsonObject["id"]!!.jsonPrimitive.int
        try {
            // The user followed diego at the start of the test, and that follow is what this
            // snackbar is expected to follow from.
            waitText("Diego entrou ao vivo", 15_000)
            compose.onNodeWithText("Assistir").performClick()
            waitText("Live da app_ev1")
        } finally { diego.post("/lives/$live/end") }
    }

    @Test fun availableCreatorGetsOnlineServiceAndBackgroundMessageNotifies() {
        val me = Peer.signUp("app_cr1"); val uid = me.id
        // The creator profile and the approved KYC status are set directly on the server record,
        // before sign-in, so the session starts as an available creator.
        synchronized(s.lock) { s.users[uid]!!.apply { creator = CreatorProfile("mulher", 5, 10, true); kycStatus = "approved" } }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("app_cr1"); val sc = launch()
        // The app only requests the service start; Robolectric records the intent without creating
        // the service.
        waitFor { shadowOf(app).peekNextStartedService()?.component?.className == OnlineService::class.java.name }
        val svc = Robolectric.buildService(OnlineService::class.java).create() // Android creates the started service
        try {
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertEquals("Você está disponível", nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
            // Moving the activity to CREATED stops it, which puts the app in the background.
            sc.moveToState(Lifecycle.State.CREATED)
            // Idling the main looper a second at a time lets delayed main-thread work run until
            // Notifier.foreground() reports false.
            waitFor { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); !Notifier.foreground() }
            // Waits again for a connected, online socket after the move to the background, before
            // the message is sent.
            waitFor { Realtime.connected.value && s.isOnline(uid) }
            Peer.signUp("app_cl1").post("/messages", buildJsonObject { put("toUserId", uid); put("body", "Oi de fora") })
            // The notification's text must be the message body itself.
            waitFor { nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Oi de fora" } }
        } finally { svc.destroy() }
    }
}
