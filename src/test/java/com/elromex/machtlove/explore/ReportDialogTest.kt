/*
 * Checks the report dialog on a creator's profile. It finds her card under the "Novas" filter,
 * opens her profile and reports her twice through the local report helper. The helper types the
 * reason in two steps to check the three-character minimum, sends it and returns the toast that
 * answers. The first report is stored trimmed; the second to the same profile is refused and the
 * dialog stays open.
 */
package com.elromex.machtlove.explore

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.AnyThreadToast
import com.elromex.machtlove.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Robolectric's dialogs with a text field never get idle under a size qualifier, so this one runs at the default size. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ReportDialogTest : AppTest() {
    @Test fun reportNeedsThreeCharactersAndIsAcknowledgedOnce() {
        val c = OwnCreator("explore_p6")
        Peer.signUp("explore_v6"); signIn("explore_v6"); launch()
        // The chip is scrolled into view first, since it may sit off screen in the chip row.
        compose.onNodeWithText("Novas").performScrollTo().performClick()  // she is new: a short list
        // Scrolls the lazy grid until her card is composed, retrying for up to 20 s while the list
        // loads.
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Explore_p6")) }.isSuccess }
        // Up to three taps, each waiting 6 s for her @username, since a tap can be lost while the
        // list is replaced.
        for (i in 1..3) if (runCatching { compose.card("Explore_p6").performClick(); waitText("@explore_p6", 6_000) }.isSuccess) break
        fun report(reason: String): String? {
            compose.onNodeWithContentDescription("Mais opções").performClick()
            compose.onNodeWithText("Denunciar perfil").performClick()
            compose.onNode(hasSetTextAction()).performTextInput(reason.take(4))
            compose.onNodeWithText("Enviar").assertIsNotEnabled()  // "  ab" is 2 characters once trimmed
            compose.onNode(hasSetTextAction()).performTextInput(reason.drop(4))
            // The count is taken before the click, so the wait only ends on the toast this send
            // causes.
            val before = ShadowToast.shownToastCount()
            compose.onNodeWithText("Enviar").performClick()
            compose.waitUntil(10_000) { ShadowToast.shownToastCount() > before }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Denúncia enviada. Obrigado!", report("  abc falso "))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Enviar").fetchSemanticsNodes().isEmpty() }  // the dialog closes
        // single also proves that exactly one report against her was stored, with its reason
        // trimmed.
        assertEquals("abc falso", Backend.server.reports.single { it.targetId == c.id }.reason)
        // A second report of the same profile is refused: its friendly error shows and the dialog stays.
        assertEquals("Já enviado", report("  abc outra"))
        compose.onNodeWithText("Enviar").assertExists()
    }
}
