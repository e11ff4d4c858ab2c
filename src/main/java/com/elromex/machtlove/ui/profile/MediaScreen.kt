/*
 * Lets the signed-in user manage a profile cover, up to MAX_PHOTOS photos and one short intro
 * video. The photo list is fetched once when the screen opens and kept in local state, which the
 * upload and delete helpers receive so they can update it. The cover and the video are read from
 * Store.me, which is refreshed after a video upload. Every action goes through upload, which
 * records the running action in busy so the matching spinner shows. A video, whether picked or
 * recorded, goes through sendVideo, which checks its duration before the upload starts and its
 * byte size after the file is read.
 */
package com.elromex.machtlove.ui.profile

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil3.compose.AsyncImage
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Photo
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.ui.common.ProfileVideo
import com.elromex.machtlove.ui.common.ScreenHeader
import com.elromex.machtlove.ui.common.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Photos and intro video. Anti-explicit / no third-party content rules. */
const val MAX_PHOTOS = 5
/**
 * The duration check in sendVideo adds 0.9 s of slack, so clips of up to 15.9 s pass.
 */
const val MAX_VIDEO_SECONDS = 15
/**
 * 50 MiB, which is 52,428,800 bytes. It is compared only after the whole video has been read into
 * memory.
 */
private const val MAX_VIDEO_BYTES = 50L * 1024 * 1024

/**
 * Gives the duration in seconds, or null when the duration key is missing or any step throws. The
 * retriever is released in finally, so it is freed on failure too. For example, a metadata value
 * of "15400" ms gives 15.4.
 */
private fun videoSeconds(ctx: Context, uri: Uri): Double? = runCatching {
    val mmr = MediaMetadataRetriever()
    val ms = try {
        mmr.setDataSource(ctx, uri)
        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
    } finally { mmr.release() }
    ms?.let { it / 1000.0 }
}.getOrNull()

@Composable
fun MediaScreen(onBack: () -> Unit) {
    val me by Store.me.collectAsState()
    val ctx = LocalContext.current
    val sc = rememberCoroutineScope()
    val toast = toast()
    val photosState = remember { mutableStateOf<List<Photo>>(emptyList()) }
    var photos by photosState
    // A null value means idle. The tag decides which spinner shows, and any non-null value
    // disables the add-photo cell.
    var busy by remember { mutableStateOf<String?>(null) } // "cover" / "photo" / "video" / "del"
    var captureUri by remember { mutableStateOf<Uri?>(null) }

    // Runs once each time the screen enters composition. If the request fails, the list stays
    // empty and no error is shown.
    LaunchedEffect(Unit) { photos = runCatching { Api.service.photos() }.getOrDefault(emptyList()) }

    // Because runCatching absorbs the exception, busy is reset to null on success and on failure
    // alike. IllegalStateException messages, such as those raised by error() for the size limit,
    // are shown as they are. Any other failure is shown through friendly().
    fun upload(what: String, block: suspend () -> Unit) = sc.launch {
        busy = what
        runCatching { block() }.onFailure { toast((it as? IllegalStateException)?.message ?: it.friendly()) }
        busy = null
    }

    // The picker returns null when the user cancels, so nothing is uploaded in that case.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) upload("cover") { uploadCover(ctx, uri, toast) }
    }
    // The state holder is passed rather than the list, so uploadPhoto can write the new list back.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) upload("photo") { uploadPhoto(ctx, uri, photosState) }
    }

    // Both of its callers, the gallery picker and the camera capture, end here. The duration is
    // read on the calling thread, before busy is set.
    fun sendVideo(uri: Uri) {
        val s = videoSeconds(ctx, uri)
        if (s == null) { toast("Não consegui ler o vídeo"); return }
        // For example, 15.8 s is accepted, while 16.0 s is rejected with the message "16 s".
        if (s > MAX_VIDEO_SECONDS + 0.9) {
            toast("O vídeo tem ${s.toInt()} s. O máximo é $MAX_VIDEO_SECONDS segundos."); return
        }
        upload("video") {
            // The whole file is read as a byte array off the main thread, and only then is the
            // size limit checked.
            val bytes = withContext(Dispatchers.IO) { readVideoBytes(ctx, uri) }
            if (bytes.size > MAX_VIDEO_BYTES) error("Vídeo muito grande (máx. 50 MB)")
            Api.service.video(MultipartBody.Part.createFormData("file", "video.mp4", bytes.toRequestBody("video/mp4".toMediaType())))
            // Refreshing Store.me updates user.videoUrl, so the new video appears on the screen.
            Store.refreshMe(); toast("Vídeo publicado")
        }
    }

    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) sendVideo(uri)
    }
    // Relies on captureUri having been set by the record button before the permission request.
    val captureVideo = rememberLauncherForActivityResult(CaptureShortVideo()) { ok ->
        if (ok) captureUri?.let { sendVideo(it) }
    }
    // The capture launches only after the permission is granted, and it writes to the same
    // captureUri.
    val camPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) captureUri?.let { captureVideo.launch(it) } else toast("Libere a câmera para gravar")
    }

    // The launchers and the effect above are declared before this return, so they exist even while
    // the profile is still loading. Nothing is drawn until Store.me holds a user.
    val user = me ?: return
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Fotos e vídeo", onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cover (wide banner)
            Text("Capa", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The banner is 2.4 times as wide as it is tall, and tapping it opens an image-only
            // picker. Unlike the add-photo cell, it stays clickable while busy.
            Box(
                Modifier.fillMaxWidth().aspectRatio(2.4f).clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentAlignment = Alignment.Center,
            ) {
                // The label below is drawn on top of the cropped image, because a Box stacks its
                // children.
                user.coverUrl?.let { AsyncImage(Api.url(it), "Capa", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                if (busy == "cover") CircularProgressIndicator() else Text(
                    if (user.coverUrl == null) "+ Adicionar capa" else "Trocar capa",
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                )
            }

            // Photos grid
            Text("Fotos (${photos.size}/$MAX_PHOTOS)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A null entry marks the add cell, which is appended only while there is room. For
            // example, three photos give four cells, split into a row of three and a row of one.
            val cells = photos + if (photos.size < MAX_PHOTOS) listOf<Photo?>(null) else emptyList()
            for (row in cells.chunked(3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { cell ->
                        Box(
                            Modifier.weight(1f).aspectRatio(0.8f).clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .then(
                                    if (cell == null) Modifier.border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                                        .clickable(enabled = busy == null) { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                                    else Modifier
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (cell == null) {
                                if (busy == "photo") CircularProgressIndicator(Modifier.size(28.dp)) else Icon(Icons.Default.Add, "Adicionar foto")
                            } else {
                                AsyncImage(Api.url(cell.url), "Foto", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                Icon(
                                    Icons.Default.Close, "Apagar foto",
                                    tint = Color.White,
                                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                                        .clickable { upload("del") { deletePhoto(cell, photosState) } }.padding(4.dp),
                                )
                            }
                        }
                    }
                    // Fills a short row with empty boxes of the same weight, so every cell keeps
                    // one third of the width. A last row with one cell gets two fillers.
                    repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                }
            }

            // Video — record or pick from gallery (15 s max)
            Text("Vídeo de apresentação (até $MAX_VIDEO_SECONDS s)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The video and its delete button appear only when the profile has a video URL.
            user.videoUrl?.let {
                ProfileVideo(it, Modifier.fillMaxWidth().height(360.dp))
                TextButton(onClick = { upload("video") { deleteVideo() } }) { MediaScreenSingletons.deleteVideoLabel(this) }
            }
            // Both uploading and deleting a video set "video", so either one hides the record and
            // gallery buttons.
            if (busy == "video") {
                Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(22.dp)); Text("  Enviando vídeo…") }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every recording reuses one cache path, and any older file there is deleted
                    // first. The FileProvider authority must match a provider declared with the
                    // name packageName plus ".files", or getUriForFile throws.
                    OutlinedButton(onClick = {
                        val f = File(ctx.cacheDir, "captures/intro.mp4").apply { parentFile?.mkdirs(); delete() }
                        captureUri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
                        camPerm.launch(android.Manifest.permission.CAMERA)
                    }, modifier = Modifier.weight(1f)) { MediaScreenSingletons.recordLabel(this) }
                    // The gallery picker is limited to videos. Its result goes through the same
                    // duration and size checks as a recording.
                    OutlinedButton(
                        onClick = { pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                        modifier = Modifier.weight(1f),
                    ) { MediaScreenSingletons.fromGalleryLabel(this) }
                }
            }
            // A fixed notice about what may be posted; the code does not check content against it.
            Text(
                "Fotos e vídeo aparecem no seu perfil público. Proibido nudez, menores ou conteúdo de terceiros.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
