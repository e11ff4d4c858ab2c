/*
 * Checks the update prompt the app shows at launch against the AppVersion that the StubServer
 * serves. withVersion swaps in the version for one block and restores the old one in finally, so
 * other tests keep seeing it. With versionCode 6 installed, 7 counts as newer. A last field of 1
 * leaves the update optional, with "Depois" shown. A last field of 7 makes it mandatory and hides
 * "Depois".
 */
package com.elromex.machtlove.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.data.AppVersion
import com.elromex.machtlove.server.StoredFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check against /download/version.json (installed versionCode 6). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The restore runs even when an assertion in the block throws.
     */
    private fun withVersion(v: AppVersion, block: () -> Unit) {
        val old = Backend.server.version
        Backend.server.version = v
        try { block() } finally { Backend.server.version = old }
    }

    @Test fun newerVersionDownloadsAndOpensTheInstaller() {
        // A 300,000-byte APK of zeros is registered as the download, so the download step has a
        // real file to fetch.
        Backend.server.downloads["app-7.apk"] = StoredFile("application/vnd.android.package-archive", ByteArray(300_000))
        // The install permission is granted, so "Abrir" can go straight on to the installer
        // intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        withVersion(AppVersion(7, "1.0.7", "/download/app-7.apk", "Novidades", 1)) {
            launch()
            waitText("Atualização disponível")
            compose.onNodeWithText("Depois").assertExists()
            compose.onNodeWithText("Atualizar").performClick()
            waitText("Download concluído!")
            compose.onNodeWithText("Abrir").performClick()
            val i = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            // The installer is handed a URI under the app's own content authority, not a raw file
            // path.
            assertEquals("com.elromex.machtlove.files", i.data!!.authority)
        }
    }

    @Test fun minVersionAboveInstalledForcesTheUpdate() {
        withVersion(AppVersion(7, "1.0.7", "/download/app-7.apk", "", 7)) {
            launch()
            waitText("Esta atualização é obrigatória")
            // A count of zero is asserted, because onNodeWithText would throw when no node
            // matches.
            assertEquals(0, compose.onAllNodesWithText("Depois").fetchSemanticsNodes().size)
        }
    }
}
