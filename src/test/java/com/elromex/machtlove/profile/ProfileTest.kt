/*
 * Holds helpers for the profile-area tests in this package and the tests of client, creator,
 * manager and account-deletion flows on the profile screen. The helpers wrap taps, typing and
 * toast checks, open the profile for a login, answer system pickers with a file Uri, and build
 * creator accounts that can have gifts from a funded fan. Some steps call screen functions such as
 * `kycSubmit` and `pricesUpdate` directly, so that their callbacks run on the test thread and
 * their results land in plain lists.
 */
package com.elromex.machtlove.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elromex.machtlove.AnyThreadToast
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.MainActivity
import com.elromex.machtlove.Peer
import com.elromex.machtlove.call.OnlineService
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.server.payOrder
import com.elromex.machtlove.ui.profile.kycSubmit
import com.elromex.machtlove.ui.profile.pricesUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Helpers shared by this area's tests.
fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()
/**
 * `tap` first tries `performScrollTo`. That fails for nodes outside a scrollable container, which
 * `runCatching` ignores, and then it clicks.
 */
fun AppTest.tap(text: String) = compose.onNodeWithText(text).tap()
/**
 * `performTextReplacement` clears the field first, so each call sets the whole value.
 */
fun AppTest.type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
/**
 * Only a prefix must match. For example, "Bônus de" matches the full bonus toast.
 */
fun AppTest.toastShown(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }
/**
 * Returns the scenario because `answerPicker` needs the running activity.
 */
fun AppTest.openProfile(login: String): ActivityScenario<MainActivity> {
    signIn(login); val s = launch(); waitText("Perfil"); tap("Perfil"); waitText("@$login"); return s
}

val appCtx: Context get() = ApplicationProvider.getApplicationContext()

/** A JPEG in the app's cache dir, as a picker would hand it over. */
fun jpeg(): Uri = File(appCtx.cacheDir, "pick.jpg").let { f ->
    f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // An 8×8 bitmap compressed to JPEG at quality 90. Every call overwrites the same "pick.jpg".
    Uri.fromFile(f)
}

/** Answers the system picker the screen just opened with [uri]. */
fun answerPicker(s: ActivityScenario<MainActivity>, uri: Uri) = s.onActivity { a ->
    val r = shadowOf(a).nextStartedActivityForResult
    // Feeds the activity result registry an OK result under the picker's request code, with the
    // Uri in the data, as the system picker would.
    a.activityResultRegistry.dispatchResult(r.requestCode, Activity.RESULT_OK, Intent().setData(uri))
}

/** A new creator account (level 1: prices up to 30), with [gifts] roses from a new client. */
fun creator(name: String, gifts: Int = 0): Peer = Peer.signUp(name).also { c ->
    c.post("/creator/apply", buildJsonObject { put("category", "mulher"); put("priceVideo", 10); put("priceAudio", 5) })
    // Without gifts, no fan account is made.
    if (gifts == 0) return@also
    val fan = Peer.signUp("${name}_fan")
    // The fan orders package 1 and the server marks it paid directly, which funds the fan for the
    // gifts.
    Backend.server.payOrder(fan.post("/orders", buildJsonObject { put("packageId", 1) }).jsonObject["id"]!!.jsonPrimitive.int)
    // Each repetition sends gift 1 from the fan to the new creator.
    repeat(gifts) { fan.post("/gifts/send", buildJsonObject { put("toUserId", c.id); put("giftId", 1) }) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ProfileTest : AppTest() {
    @Test fun clientSeesProfileEditsNameAndIsRefusedFriendly() {
        Peer.signUp("profile_c1")
        val s = openProfile("profile_c1")
        waitText("0 moedas"); waitText("Seu nível"); waitText("Nível 1 · Novato")
        tap("P"); answerPicker(s, jpeg())  // the avatar's initial opens the picker
        toastShown("Foto atualizada"); waitFor { Store.me.value?.avatarUrl != null }
        tap("Editar perfil"); type("Nome", "Paula Nova"); tap("Mulher"); tap("Salvar")
        waitFor { Store.me.value?.displayName == "Paula Nova" }; waitText("Paula Nova")
        // A wrong current password shows the credential error, and the session stays. The next
        // line checks this with the token and the handle.
        tap("Alterar senha"); type("Senha atual", "errada1"); type("Nova senha", "outra123"); tap("Alterar")
        toastShown("E-mail ou senha incorretos")
        tap("Cancelar")
        assertNotNull(Store.token); compose.onNodeWithText("@profile_c1").assertExists()
        type("Código de convite", "NAOEXISTE"); tap("Aplicar")
        toastShown("Código de convite não encontrado")
        compose.onNodeWithText("NAOEXISTE").assertExists() // kept for a retry
    }

    /**
     * Two CPFs are used: the formatted one is refused with "CPF inválido", and the direct call
     * uses a different value that passes.
     */
    @Test fun clientAppliesAsCreatorAndSendsKyc() {
        Peer.signUp("profile_k1")
        val s = openProfile("profile_k1")
        tap("Quero ser criadora"); tap("Enviar")
        waitText("Verificação de identidade: Não enviada")
        tap("Verificar identidade"); waitText("Nome completo")
        type("Nome completo", "Paula Souza Lima"); type("CPF", "123.456.789-00"); type("Chave Pix", "paula@pix.example")
        tap("Foto do documento (RG ou CNH)"); answerPicker(s, jpeg()); waitText("Documento ✓")
        tap("Selfie segurando o documento"); answerPicker(s, jpeg()); waitText("Selfie ✓")
        tap("Enviar"); toastShown("CPF inválido")
        // Success pops the screen, which the test's unconfined effects would do off the main thread: run the step here.
        val shown = mutableListOf<String>(); var done = false; val img = mutableStateOf<ByteArray?>(byteArrayOf(1, 2))
        // The same byte array serves as both the document image and the selfie. The two lambdas
        // record the message shown and whether the screen would be closed.
        runBlocking { kycSubmit(mutableStateOf("Paula Souza Lima"), mutableStateOf("31415926590"), mutableStateOf("paula@pix.example"),
            img, img, { shown += it }, { done = true }, mutableStateOf(true)) }
        assertEquals(listOf("Documentos enviados! Avisaremos quando forem aprovados."), shown); assertTrue(done)
        // Going back by hand replaces the pop that success would have done, and the profile then
        // shows the new status.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Verificação de identidade: Em análise")
    }

    @Test fun creatorSetsPricesAndAvailability() {
        creator("profile_p1")
        openProfile("profile_p1")
        // The new creator has the prices from `creator`: 10 for video and 5 for voice.
        waitText("Vídeo: 10 moedas/min · Voz: 5 moedas/min")
        tap("Alterar preços"); type("Vídeo (moedas/min)", "20"); tap("Salvar")
        waitText("Vídeo: 20 moedas/min · Voz: 5 moedas/min")
        val app = shadowOf(appCtx as android.app.Application)
        // Switching availability on starts OnlineService and switching it off stops it. It is left
        // on, so that "Sair" must stop the service again.
        compose.onNode(isToggleable()).tap()
        waitFor { app.peekNextStartedService()?.component?.className == OnlineService::class.java.name }
        waitFor { Store.me.value?.creator?.available == true }
        compose.onNode(isToggleable()).tap()
        waitFor { app.nextStoppedService?.component?.className == OnlineService::class.java.name }
        waitFor { Store.me.value?.creator?.available == false }
        compose.onNode(isToggleable()).tap()
        waitFor { Store.me.value?.creator?.available == true }
        tap("Sair")
        waitText("Entre na sua conta")
        assertEquals(OnlineService::class.java.name, app.nextStoppedService?.component?.className)
    }

    /**
     * A level-1 creator may set prices up to 30, and the calls here go inside that range and past
     * it.
     */
    @Test fun pricesRulesOnlyChangedSentAndRange() = runBlocking {
        creator("profile_p2"); signIn("profile_p2"); Store.refreshMe()
        val info = Store.me.value!!.creator!!
        val shown = mutableListOf<String>(); var done = 0
        // Unchanged audio (as the form knew it) is not sent: 99 would be out of range on the server.
        pricesUpdate({ done++ }, info.copy(priceAudio = 99), mutableIntStateOf(25), mutableIntStateOf(99)) { shown += it }
        assertEquals(listOf("Preços atualizados"), shown)
        assertEquals(25 to 5, Store.me.value!!.creator!!.let { it.priceVideo to it.priceAudio })
        val now = Store.me.value!!.creator!!
        // Video 31 is above 30 for level 1, so the server refuses. `done` is not called and only
        // the error is shown.
        pricesUpdate({ done++ }, now, mutableIntStateOf(31), mutableIntStateOf(5)) { shown += it }
        assertEquals("Preço fora do permitido para o seu nível", shown.last())
        // The values 25 and 5 equal `now`, so nothing is sent. `done` runs without a message: two
        // messages, and `done` is 2.
        pricesUpdate({ done++ }, now, mutableIntStateOf(25), mutableIntStateOf(5)) { shown += it }
        assertEquals(2, shown.size); assertEquals(2, done)
    }

    @Test fun managerSeesManagedCreators() {
        // The seeded "gerente" account manages ana and bia at 10% each.
        openProfile("gerente")
        waitText("Criadoras que você gerencia"); waitText("@ana · 10%"); waitText("@bia · 10%")
    }

    @Test fun deleteAccountWithPasswordSignsOut() {
        Peer.signUp("profile_d1")
        openProfile("profile_d1")
        // Deletion needs the account password. After it the app signs out, stops OnlineService and
        // clears the token.
        tap("Excluir conta"); type("Senha", "senha123"); tap("Excluir")
        waitText("Entre na sua conta")
        val app = shadowOf(appCtx as android.app.Application)
        assertEquals(OnlineService::class.java.name, app.nextStoppedService?.component?.className)
        assertEquals(null, Store.token)
    }
}
