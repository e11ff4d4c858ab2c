/*
 * Shows one creator's profile, fetched by id and refetched on a timer, plus a dialog for reporting
 * a profile. CreatorScreen keeps the latest fetched Creator in a state holder. Until the first
 * fetch succeeds it shows only a loading text; after that it draws a scrolling column from that
 * snapshot, with the back and menu bar stacked over it in the same Box. Back, call, chat and live
 * actions go to the caller through callbacks. Following and report sending run on
 * composition-bound coroutine scopes and receive the state holders, so they can work with the live
 * values.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Creator
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.common.BusyButton
import com.elromex.machtlove.ui.common.Coins
import com.elromex.machtlove.ui.common.PhotoViewer
import com.elromex.machtlove.ui.common.ProfileVideo
import com.elromex.machtlove.ui.common.StatusDot
import com.elromex.machtlove.ui.common.toast
import com.elromex.machtlove.ui.theme.liveRed
import com.elromex.machtlove.ui.theme.violet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Perfil da criadora.
@Composable
fun CreatorScreen(id: Int, onBack: () -> Unit, onCall: (Creator, String) -> Unit, onChat: (Int, String) -> Unit, onLive: (Int) -> Unit) {
    // The MutableState holder is kept as well as the delegated var, so toggleCreatorFollow can be
    // handed the holder itself and work with the current profile.
    val creatorState = remember { mutableStateOf<Creator?>(null) }
    var creator by creatorState
    // These three flags are local to the screen. photo holds the url of the tapped photo, and null
    // means the viewer is closed.
    var menu by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toast = toast()

    // Recarrega o perfil a cada 10 segundos.
    LaunchedEffect(id) {
        while (true) {
            // A failed fetch is swallowed, so the last profile stays on screen. If no fetch has
            // succeeded yet, the loading text stays. Each success replaces the whole Creator.
            runCatching { Api.service.creator(id) }.onSuccess { creator = it }
            delay(10_000)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Copied into a local val because a delegated property cannot be smart-cast to non-null.
        val c = creator
        if (c == null) {
            Text("Carregando…", Modifier.align(Alignment.Center))
        } else {
            // The color and label from creatorStatus feed the status dot row in the header.
            val (stateColor, stateLabel) = creatorStatus(c)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // Parte de cima: imagem alongada 0,85 que toca no limite superior da tela.
                Box(Modifier.fillMaxWidth().aspectRatio(0.85f)) {
                    // The Box stacks its children in order. The avatar fills the whole 0.85-ratio
                    // area first.
                    Avatar(c.avatarUrl, c.displayName, 600.dp, Modifier.fillMaxSize(), high = true)
                    // When present, the cover is drawn over the top 45% of the avatar. For
                    // example, on a 400 dp wide screen the header is about 470 dp tall and the
                    // cover about 212 dp.
                    if (c.coverUrl != null) {
                        AsyncImage(
                            model = Api.url(c.coverUrl), contentDescription = "Capa",
                            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.45f), contentScale = ContentScale.Crop,
                        )
                    }
                    // This gradient is drawn over both images. It runs from 40% black at the top,
                    // through transparent, to the theme background at the bottom, so the header
                    // fades into the content below. The name column comes after it and stays above
                    // it.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.4f), Color.Transparent,
                                MaterialTheme.colorScheme.background)),
                        ),
                    )
                    // Aligned to the bottom-left corner of the header, over the darkest part of
                    // the gradient.
                    Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(stateColor); Spacer(Modifier.width(6.dp))
                            Text(stateLabel, color = Color.White)
                        }
                        Text(c.displayName, color = Color.White, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium)
                        Text("@${c.username} · ✔ Identidade verificada", color = Color.White.copy(alpha = 0.85f))
                    }
                }

                // Parte de baixo
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${c.followers} seguidores", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The click captures the c of its composition. The result replaces the
                        // whole profile through the state, and the next poll can overwrite it
                        // again.
                        OutlinedButton(onClick = { scope.launch { toggleCreatorFollow(c, creatorState, toast) } }) {
                            Text(if (c.following) "Seguindo ✓" else "Seguir")
                        }
                    }

                    // A bio that is empty or only whitespace is left out entirely.
                    if (c.bio.isNotBlank()) Text(c.bio)

                    // Vídeo de apresentação.
                    c.videoUrl?.let { ProfileVideo(it, Modifier.fillMaxWidth().height(380.dp)) }

                    // The photo strip scrolls on its own axis inside the vertically scrolling
                    // column. Tapping a photo stores its url, which opens the viewer below the
                    // Box.
                    if (c.photos.isNotEmpty()) {
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (p in c.photos) {
                                AsyncImage(
                                    model = Api.url(p.url), contentDescription = "Foto de ${c.displayName}",
                                    modifier = Modifier.width(120.dp).height(150.dp)
                                        .clip(RoundedCornerShape(12.dp)).clickable { photo = p.url },
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                    }

                    // Video and voice per-minute prices are shown side by side.
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Column {
                            Text("Vídeo", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Coins(c.priceVideo, suffix = " moedas/min")
                        }
                        Column {
                            Text("Voz", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Coins(c.priceAudio, suffix = " moedas/min")
                        }
                    }

                    // The live button appears only while liveId is set, and it passes that id up.
                    if (c.liveId != null) {
                        BusyButton("Assistir live agora", secondary = false, modifier = Modifier.fillMaxWidth(), color = liveRed) { onLive(c.liveId) }
                    }
                    // Both call buttons are disabled while available is false. Each passes the
                    // whole Creator and a kind string, "video" or "audio".
                    BusyButton("Chamada de vídeo", secondary = false, modifier = Modifier.fillMaxWidth(), enabled = c.available) { onCall(c, "video") }
                    BusyButton("Chamada de voz", secondary = false, modifier = Modifier.fillMaxWidth(), enabled = c.available, color = violet) { onCall(c, "audio") }
                    // The message is chosen in order: busy first, then live, then the general
                    // text. For example, busy = true with liveId set shows the in-a-call message.
                    if (!c.available) {
                        Text(
                            if (c.busy) "Ela está em uma chamada. Tente daqui a pouco."
                            else if (c.liveId != null) "Ela está ao vivo. Entre na live!"
                            else "Ela não está disponível para chamadas agora. Mande uma mensagem!",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Text chat does not depend on available, so it stays usable when calls are
                    // disabled.
                    OutlinedButton(onClick = { onChat(c.id, c.displayName) }, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Conversa de texto") }

                    Text("O preço por minuto aparece antes da chamada. As chamadas não são gravadas.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Leaves room for the navigation bar at the end of the scroll, so the last
                    // text is not hidden under it.
                    Spacer(Modifier.navigationBarsPadding())
                }
            }
        }

        // Barra superior, sobreposta.
        Row(
            Modifier.statusBarsPadding().padding(8.dp).fillMaxWidth(), verticalAlignment = Alignment.Top,
        ) {
            // The bar is the Box's last child, so it sits over the header and does not scroll with
            // the column. The buttons get their own translucent dark background.
            FilledIconButton(onClick = onBack, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Black.copy(alpha = 0.4f))) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = Color.White)
            }
            // The weighted spacer pushes the menu button to the right edge.
            Spacer(Modifier.weight(1f))
            // Wrapping the button and menu in one Box anchors the dropdown to the button.
            Box {
                FilledIconButton(onClick = { menu = true }, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Black.copy(alpha = 0.4f))) {
                    Icon(Icons.Filled.MoreVert, "Mais opções", tint = Color.White)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu is closed in the same click that opens the report dialog, so both
                    // are never shown at once.
                    DropdownMenuItem(text = { Text("Denunciar perfil") }, onClick = { menu = false; reporting = true },
                        leadingIcon = { Icon(Icons.Filled.Flag, null) })
                }
            }
        }
    }

    // The dialog reports the screen's own id. Its onDone only clears the flag, whatever the
    // outcome.
    if (reporting) ReportDialog(id) { reporting = false }
    // Drawn after the Box, so the viewer covers the whole screen. Dismissing it clears photo.
    photo?.let { PhotoViewer(it) { photo = null } }
}

/**
 * Modal dialog for writing and sending a report about the profile with targetId. The outside-tap
 * dismissal and the Cancel button both just call onDone. Enviar is enabled only when the trimmed
 * text has at least 3 characters: "  ab " gives 2 and stays disabled, while "abc" enables it. The
 * actual sending is left to submitReport.
 */
@Composable
fun ReportDialog(targetId: Int, onDone: () -> Unit) {
    // The holder is passed to submitReport, so it works with the text as it is when sending, not
    // with a value captured earlier.
    val reason = remember { mutableStateOf("") }
    var text by reason
    val scope = rememberCoroutineScope()
    val toast = toast()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Denunciar perfil") },
        text = {
            Column {
                // The warning is always shown above the input, whatever is typed.
                Text("Conte o que aconteceu. A equipe analisa todas as denúncias. Em caso de menor de idade ou imagem íntima sem consentimento, a conta é suspensa na hora.")
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(1000) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { submitReport(targetId, reason, toast, onDone) } },
                enabled = text.trim().length >= 3,
            ) { Text("Enviar") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancelar") } },
    )
}
