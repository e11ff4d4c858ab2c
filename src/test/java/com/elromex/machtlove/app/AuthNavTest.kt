/*
 * Drives the sign-in and sign-up screens through the UI and walks the tab bar of a signed-in user.
 * The helpers find nodes by their visible label, so the tests read as the user's taps. Each test
 * launches through AppTest. A test that needs a signed-in user first creates the account over HTTP
 * with Peer and signs in through Store, so the app starts on Explorar instead of the sign-in
 * screen. The error test reuses the existing "cliente" account so that one form hits the
 * wrong-password and taken-name rules in turn.
 */
package com.elromex.machtlove.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.PASSWORD
import com.elromex.machtlove.Peer
import com.elromex.machtlove.data.Store
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in screen (sign up, errors through friendly()) and the five tabs of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class AuthNavTest : AppTest() {
    /**
     * performTextReplacement replaces the field's whole content, so typing again into the same
     * label overwrites the previous value.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * hasClickAction narrows the match to the clickable node, since onNode fails when more than
     * one node matches the text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Like click, but scrolls the node into view first, for buttons that sit below the visible
     * part of the form.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Unlike waitText, which matches substrings, only nodes whose whole text equals the given one
     * count here.
     */
    private fun waitExact(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The display name typed is "App " plus the user name, which is why the greeting after sign-up
     * reads "Olá, App app_su1".
     */
    private fun signUpForm(user: String, birth: String) {
        type("Usuário", user); type("Nome de exibição", "App $user"); type("E-mail", "$user@test.example")
        type("Senha", PASSWORD); type("Data de nascimento (DD/MM/AAAA)", birth)
        tap("Criar conta")
    }

    @Test fun signUpLandsOnExploreWithTabs() {
        launch()
        tap("Não tem conta? Cadastre-se")
        signUpForm("app_su1", "10/05/1990")
        waitText("Olá, App app_su1")
        listOf("Explorar", "Lives", "Mensagens", "Carteira", "Perfil").forEach { compose.onNode(hasText(it) and hasClickAction()).assertExists() }
    }

    @Test fun wrongPasswordTakenNameAndUnderageShowFriendlyErrors() {
        launch()
        waitText("Entre na sua conta")
        type("E-mail ou usuário", "cliente"); type("Senha", "errada1")
        tap("Entrar")
        waitExact("E-mail ou senha incorretos")
        tap("Não tem conta? Cadastre-se")
        // "cliente" already exists on the backend, so this sign-up must fail with the taken-name
        // error.
        signUpForm("cliente", "10/05/1990")
        waitExact("Esse e-mail ou usuário já está em uso")
        // Only the birth date changes, to a 2015 date, so the next error comes from the age rule
        // alone.
        type("Data de nascimento (DD/MM/AAAA)", "01/01/2015"); tap("Criar conta")
        waitExact("O app é só para maiores de 18 anos")
        // None of the three attempts may leave a session behind.
        assertNull(Store.token)
    }

    @Test fun signedInClientWalksTheFiveTabs() {
        // Peer.signUp sets the display name by upper-casing the first letter, so "app_nav1" is
        // greeted as "App_nav1".
        Peer.signUp("app_nav1"); signIn("app_nav1")
        launch()
        waitText("Olá, App_nav1")
        click("Lives"); waitText("Lives agora")
        click("Mensagens"); waitText("Nenhuma conversa ainda")
        click("Carteira"); waitText("Suas moedas")
        click("Perfil"); waitText("@app_nav1")
        click("Explorar"); waitText("Olá, App_nav1")
        assertNotNull(Store.token)
        // A client is no creator: no OnlineService at sign-in.
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).peekNextStartedService())
    }
}
