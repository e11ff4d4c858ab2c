/*
 * Tests the creator's part of the profile. The media screen adds and removes a cover and photos,
 * and the test checks how it handles video that can't be read, is too long, is too large, fits the
 * limits, or was recorded with the camera. Other tests cover the five-photo limit, claiming a task
 * bonus, ranking order and the history tabs. Each test builds a creator with the `creator` helper,
 * opens the profile with `openProfile`, and answers each system picker the screen opens through
 * `answerPicker`. Robolectric's media shadow supplies video durations, because the files
 * themselves are only zero-filled placeholders of a set size.
 */
package com.elromex.machtlove.profile

import android.Manifest
import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.core.content.FileProvider
import com.elromex.machtlove.AnyThreadToast
import com.elromex.machtlove.AppTest
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Photo
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.ui.profile.uploadPhoto
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [AnyThreadToast::class])
class CreatorAreaTest : AppTest() {
    /** A video file of [bytes] whose duration the media shadow reports as [seconds]. */
    private fun video(name: String, seconds: Int, bytes: Long = 1000): Uri {
        val f = File(appCtx.cacheDir, name).also { RandomAccessFile(it, "rw").use { r -> r.setLength(bytes) } }
        val uri = Uri.fromFile(f)
        // The metadata is keyed by a data source built from the same Uri the picker hands over, so
        // the app's retriever reads this duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(appCtx, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
        return uri
    }

    @Test fun photosAndVideoOnMediaScreen() {
        creator("profile_m1")
        val s = openProfile("profile_m1")
        tap("Fotos e vídeo"); waitText("Fotos (0/5)")
        tap("+ Adicionar capa"); answerPicker(s, jpeg()); waitText("Trocar capa")
        compose.onNodeWithContentDescription("Adicionar foto").tap(); answerPicker(s, jpeg())
        waitText("Fotos (1/5)")
        compose.onNodeWithContentDescription("Apagar foto").tap()
        waitText("Fotos (0/5)")
        // This file is never created, so both the image path and the video path fail to read it.
        val missing = Uri.fromFile(File(appCtx.cacheDir, "missing"))
        compose.onNodeWithContentDescription("Adicionar foto").tap(); answerPicker(s, missing)
        toastShown("Não consegui ler a imagem")
        tap("Da galeria"); answerPicker(s, missing); toastShown("Não consegui ler o vídeo")
        tap("Da galeria"); answerPicker(s, video("long.mp4", 17))
        toastShown("O vídeo tem 17 s. O máximo é 15 segundos.")
        // 50 × 1024 × 1024 + 1 = 52,428,801 bytes, one byte over the limit. The 10-second duration
        // is allowed, so size alone causes the refusal.
        tap("Da galeria"); answerPicker(s, video("big.mp4", 10, 50L * 1024 * 1024 + 1))
        toastShown("Vídeo muito grande (máx. 50 MB)")
        // None of the refused videos reached the profile.
        assertNull(Store.me.value!!.videoUrl)
        // Exactly 15 seconds is accepted, so the duration limit includes 15.
        tap("Da galeria"); answerPicker(s, video("ok.mp4", 15))
        toastShown("Vídeo publicado"); waitText("Apagar vídeo")
        tap("Apagar vídeo"); waitFor { Store.me.value!!.videoUrl == null }
        // a recorded one: the camera app writes the file that the screen prepared
        shadowOf(appCtx as Application).grantPermissions(Manifest.permission.CAMERA)
        // Registers the FileProvider so that `getUriForFile` and reads of its content Uris work in
        // Robolectric.
        Robolectric.setupContentProvider(FileProvider::class.java)  // as the manifest declares it
        tap("Gravar")
        // Writes the file where the screen told the camera to record, as the camera app would. The
        // content Uri uses the "<package>.files" authority.
        val rec = File(appCtx.cacheDir, "captures/intro.mp4").apply { writeBytes(ByteArray(1000)) }
        val uri = FileProvider.getUriForFile(appCtx, "${appCtx.packageName}.files", rec)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(appCtx, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "9000")
        answerPicker(s, uri); waitFor { Store.me.value!!.videoUrl != null }
    }

    /**
     * Calls `uploadPhoto` directly with a state list. The sixth upload throws, and the server
     * still lists five photos afterwards.
     */
    @Test fun photoLimitIsFive() = runBlocking {
        creator("profile_m2"); signIn("profile_m2")
        val photos = mutableStateOf<List<Photo>>(emptyList())
        repeat(5) { uploadPhoto(appCtx, jpeg(), photos) }
        assertEquals(5, photos.value.size)
        val e = runCatching { uploadPhoto(appCtx, jpeg(), photos) }.exceptionOrNull()
        assertEquals("Limite de 5 fotos. Apague uma para adicionar outra.", e!!.friendly())
        assertEquals(5, Api.service.photos().size)
    }

    @Test fun completedTaskIsClaimedOnce() {
        // Three roses from a new fan complete one daily task, and "Diárias (1)" reflects that.
        creator("profile_t1", gifts = 3)
        openProfile("profile_t1")
        tap("Níveis e tarefas"); waitText("Diárias (1)")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Resgatar"))
        tap("Resgatar"); toastShown("Bônus de")
        waitText("Resgatado ✓")
        // The toast starts with "Bônus de" and ends with the XP part, so the two checks cover both
        // ends.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("e 15 XP resgatados!"))
        // A direct claim through the API afterwards is refused with a friendly message.
        val again = runBlocking { runCatching { Api.service.claim(2) }.exceptionOrNull() }
        assertEquals("Bônus já resgatado", again!!.friendly())
    }

    @Test fun rankingOrdersByPointsAndOpensCreator() {
        creator("profile_r1", gifts = 1)
        openProfile("profile_r1")
        // One rose to this creator shows up as 5 ranking points.
        tap("Ranking"); waitText("Ranking das criadoras"); waitText("lugar com 5 pontos")
        val top = runBlocking { Api.service.rankings("weekly") }.top
        // The API's top list must already equal its own descending sort by points.
        assertEquals(top.sortedByDescending { it.points }.map { it.points }, top.map { it.points })
        val ranked = listOf("ana", "bia", "carla").map { u -> top.first { it.username == u } }
        // Seeded creators ana, bia and carla each have at least 100, 50 and 20 points, in that
        // order.
        assertTrue(ranked[0].points >= 100 && ranked[1].points >= 50 && ranked[2].points >= 20)
        for (e in ranked) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(e.displayName))
            compose.onNode(hasText(e.displayName) and hasText("${e.position}º") and hasText("${e.points} pontos")).assertExists()
        }
        // Tapping Bia's row, matched by both name and position, opens her public profile.
        compose.onNode(hasText("Bia") and hasText("${ranked[1].position}º")).tap()
        waitText("@bia · ✔ Identidade verificada")
    }

    @Test fun historyShowsCallsAndGiftsTabs() {
        creator("profile_h1", gifts = 1)
        openProfile("profile_h1")
        tap("Meu histórico"); waitText("Você ainda não fez chamadas.")
        tap("Presentes"); waitText("De Profile_h1_fan")
    }
}
