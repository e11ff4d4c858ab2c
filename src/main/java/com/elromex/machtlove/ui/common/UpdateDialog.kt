/*
 * Checks once for a newer build and, if one exists, shows a dialog that downloads the package into
 * the app cache and hands it to the system installer. UpdateChecker fetches the remote version and
 * decides whether to show anything. UpdateDialog keeps an UpState value (Ask, Downloading, Ready
 * or Failed) that download advances from a coroutine, and that value picks the buttons and body
 * text. download and install share the path from apkFile, so install only finds the package after
 * download has reached Ready.
 */
package com.elromex.machtlove.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.AppVersion
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Verificação de atualização. Consulta o servidor no início e, só se
 * houver versão maior que a instalada, mostra um diálogo que baixa o APK
 * pelo próprio OkHttp (cache app-private) com progresso e abre o
 * instalador via FileProvider. Fail-silent: sem rede / versão igual =
 * nada acontece.
 */

private fun apkFile(ctx: Context) = File(ctx.cacheDir, "updates/MachtLove-update.apk")

@Composable
fun UpdateChecker() {
    var version by remember { mutableStateOf<AppVersion?>(null) }
    var dismissed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the lookup runs once each time this composable enters composition.
    // runCatching turns any network or parsing failure into null, which leaves version null and
    // the dialog hidden.
    LaunchedEffect(Unit) {
        val remote = runCatching { Api.service.version() }.getOrNull()
        // 6 = versionCode instalado
        version = remote?.takeIf { it.versionCode > 6 }
    }

    // Returning early emits nothing. Once dismissed is true, the dialog stays gone for as long as
    // this composable keeps its remembered state.
    val v = version ?: return
    if (dismissed) return
    UpdateDialog(v) { dismissed = true }
}

@Composable
private fun UpdateDialog(v: AppVersion, onLater: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<UpState>(UpState.Ask) }
    // When the server's minimum is above the installed code (for example, minVersionCode 7),
    // forced is true, and both outside dismissal and the Depois button are withheld.
    val forced = 6 < v.minVersionCode

    // During Downloading, no confirm button is shown and dismissal is ignored, so the user cannot
    // start a second download or close the dialog mid-transfer. Failed falls into the else branch,
    // so Atualizar doubles as a retry.
    AlertDialog(
        onDismissRequest = { if (!forced && state !is UpState.Downloading) onLater() },
        confirmButton = {
            when (val s = state) {
                is UpState.Ready -> TextButton(onClick = { install(ctx) }) { Text("Abrir") }
                is UpState.Downloading -> Unit
                else -> TextButton(onClick = { download(scope, { state = it }, ctx, v) }) {
                    Text("Atualizar")
                }
            }
        },
        dismissButton = {
            if (!forced && state !is UpState.Downloading) {
                TextButton(onClick = onLater) { Text("Depois") }
            }
        },
        title = { Text("Atualização disponível") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "MachtLove ${v.versionName} (você tem a 1.4).",
                    fontWeight = FontWeight.SemiBold,
                )
                if (v.notes.isNotBlank()) {
                    Text(v.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                when (val s = state) {
                    is UpState.Downloading -> {
                        LinearProgressIndicator(
                            progress = { s.percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Baixando… ${s.percent}%")
                    }
                    is UpState.Ready -> Text("Download concluído! Toque em Abrir para instalar.")
                    is UpState.Failed -> Text(s.msg, color = MaterialTheme.colorScheme.error)
                    is UpState.Ask -> if (forced) {
                        Text("Esta atualização é obrigatória para continuar usando o app.")
                    }
                }
            }
        },
    )
}

/**
 * Launched on the dialog's remembered scope, so the job is cancelled if the dialog leaves
 * composition. Progress is switched back to Main before set is called.
 */
private fun download(
    scope: CoroutineScope,
    set: (UpState) -> Unit,
    ctx: Context,
    v: AppVersion,
) = scope.launch {
    set(UpState.Downloading(0))
    try {
        withContext(Dispatchers.IO) {
            val target = apkFile(ctx)
            target.parentFile?.mkdirs()
            // Deleting first means leftover bytes from an earlier failed attempt are never mixed
            // into the new file.
            target.delete()
            // A null from Api.url throws here and, like a non-success HTTP code, ends in the catch
            // below as Failed.
            val req = Request.Builder().url(Api.url(v.url)!!).build()
            Api.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val body = resp.body
                val total = body.contentLength()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buf = ByteArray(1 shl 16)
                        var done = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            // The percentage comes from bytes read so far; for example, 3,276,800
                            // of 6,553,600 gives 50. When the length is unknown (contentLength is
                            // -1), it stays 0 for the whole transfer.
                            val pct = if (total > 0) (done * 100 / total).toInt() else 0
                            // Posting only on change limits main-thread hops to at most 101 per
                            // download, instead of one per 64 KiB chunk.
                            if (pct != lastPct) {
                                lastPct = pct
                                withContext(Dispatchers.Main) { set(UpState.Downloading(pct)) }
                            }
                        }
                        // A stream that ends short of the declared length counts as a failure, so
                        // a truncated file never reaches Ready.
                        if (total > 0 && done != total) error("download incompleto")
                    }
                }
            }
        }
        set(UpState.Ready)
    } catch (t: Throwable) {
        set(
            UpState.Failed(
                "Não foi possível baixar a atualização. Verifique sua " +
                    "internet e tente de novo."
            )
        )
    }
}

private fun install(ctx: Context) {
    // Android 8+: instalar APK exige liberar "fontes desconhecidas" uma
    // vez por app — leva o usuário à tela de permissão se faltar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !ctx.packageManager.canRequestPackageInstalls()
    ) {
        // Returns after opening the settings screen; the user has to tap Abrir again once the
        // permission is granted.
        ctx.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"),
            )
        )
        return
    }
    // The authority must match a FileProvider declared with this suffix whose paths cover
    // cacheDir/updates, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        ctx,
        "${ctx.packageName}.files",
        apkFile(ctx),
    )
    // NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
    // installer open the content URI of the private cache file.
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
