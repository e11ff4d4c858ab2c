/*
 * Checks that a signed-out launch opens on sign-in: it waits for "Entre na sua conta", then
 * asserts "Entrar" is displayed.
 */
package com.elromex.machtlove

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test fun signedOutStartShowsSignIn() {
        launch()
        waitText("Entre na sua conta")
        compose.onNodeWithText("Entrar").assertIsDisplayed()
    }
}
