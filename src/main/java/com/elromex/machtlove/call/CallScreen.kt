/*
 * Draws the whole call screen from CallController's UI state. It collects that state and picks one
 * background: a looping simulated video, the remote LiveKit track, or an avatar with a phase
 * caption. Over it sit the self-view, the timer, the earnings pill, the low-balance warning and
 * the gift notice, with phase-specific controls along the bottom. Every button delegates to
 * CallController, and the screen itself keeps only the gift-sheet flag and per-widget animation
 * state. After a call ends, creators see a report card fetched from the API, and clients may be
 * sent to recharge through onRecharge.
 */
package com.elromex.machtlove.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.CallReport
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.common.BusyButton
import com.elromex.machtlove.ui.common.CALL_END_LABELS
import com.elromex.machtlove.ui.common.Coins
import com.elromex.machtlove.ui.common.GiftSheet
import com.elromex.machtlove.ui.common.brl
import com.elromex.machtlove.ui.theme.LiveRed
import com.elromex.machtlove.ui.theme.Night
import com.elromex.machtlove.ui.theme.Online
import com.elromex.machtlove.ui.theme.Pink
import com.elromex.machtlove.ui.theme.PinkDark
import com.elromex.machtlove.ui.theme.Violet
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import livekit.org.webrtc.RendererCommon

/** Renders a LiveKit video track with the WebRTC texture renderer. */
@Composable
fun VideoView(room: Room, track: VideoTrack, modifier: Modifier = Modifier, mirror: Boolean = false, fill: Boolean = true) {
    // Kept in Compose state so the DisposableEffect below, keyed on it, runs again once the
    // factory has built the view. On the first composition it is still null, so no track is
    // attached yet.
    var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureViewRenderer(ctx).also {
                // The view is initialised through the room before it is stored in state or handed
                // to any track.
                room.initVideoRenderer(it)
                // With fill the video is cropped to cover the whole box; without it the whole
                // frame fits inside with empty bars.
                it.setScalingType(if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL else RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                it.setMirror(mirror)
                // Writing the state here triggers a recomposition, and that lets the effect below
                // attach the track to this view.
                renderer = it
            }
        },
        onRelease = { it.release() }
    )
    // Keyed on both track and renderer. When the track changes, the old effect removes the view
    // from the old track before this one adds it to the new track. The first pass, with a null
    // renderer, does nothing.
    DisposableEffect(track, renderer) {
        // Captured locally so onDispose removes exactly the view that was added, whatever the
        // state holds by then.
        val r = renderer
        if (r != null) track.addRenderer(r)
        onDispose { if (r != null) track.removeRenderer(r) }
    }
}

@Composable
fun CallScreen(onRecharge: () -> Unit) {
    // Every emission of CallController.ui recomposes the screen. The room, by contrast, is read
    // plainly, so a change to it alone triggers no recomposition.
    val s by CallController.ui.collectAsState()
    val room = CallController.room
    // Local to this composition; it survives recompositions but is lost if the screen leaves
    // composition.
    var giftOpen by remember { mutableStateOf(false) }

    // Camera/mic permissions
    val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val ctx = LocalContext.current
    // Only the RECORD_AUDIO result decides the outcome. A denied camera still accepts the call,
    // while a denied microphone hangs it up.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res[Manifest.permission.RECORD_AUDIO] == true) CallController.accept() else CallController.hangup()
    }
    // Checks both permissions. If either is missing, it asks for both, and the launcher callback
    // above then accepts or hangs up.
    fun acceptWithPerms() {
        val granted = needed.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) CallController.accept() else launcher.launch(needed)
    }

    Box(Modifier.fillMaxSize().background(Night)) {
        // Simulated background video; a 1dp view for voice calls.
        if (s.simVideoUrl != null && s.phase != Phase.Ended) {
            // Voice calls still mount the player, only at 1dp, so playback continues without a
            // visible picture.
            SimVideo(s.simVideoUrl!!, if (s.kind == "video") Modifier.fillMaxSize() else Modifier.size(1.dp))
        }

        // Remote video (full bleed) — for audio calls or when no remote video yet, show avatar
        val showSimVideo = s.simVideoUrl != null && s.kind == "video" && s.phase != Phase.Ended
        if (showSimVideo) {
            // simulated video covers the screen; VideoView not needed
        } else if (s.remoteVideo != null && room != null && s.kind == "video") {
            VideoView(room, s.remoteVideo!!, Modifier.fillMaxSize())
        } else {
            // Voice-call / waiting state
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(PinkDark.copy(alpha = .6f), Night))))
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Avatar(s.peerAvatar, s.peerName, 140.dp)
                Spacer(Modifier.height(16.dp))
                Text(s.peerName, color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // phaseText below supplies the caption for every phase, including the ended
                // summary.
                Text(phaseText(s), color = Color.White.copy(alpha = .85f), textAlign = TextAlign.Center)
                // While ringing, a payout note appears under the caption: the welcome-call text
                // when free, otherwise the per-minute coin price.
                if (s.phase == Phase.Incoming) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (s.free) "Chamada de boas-vindas (curta). A plataforma paga você por ela."
                        else "Você ganha por minuto: ${s.price} moedas/min",
                        color = Color.White.copy(alpha = .7f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // Local self-view
        if (s.localVideo != null && room != null && s.camOn && s.phase != Phase.Ended) {
            VideoView(
                room, s.localVideo!!,
                Modifier.statusBarsPadding().padding(12.dp).size(width = 110.dp, height = 160.dp).clip(RoundedCornerShape(14.dp)).align(Alignment.TopEnd),
                mirror = true
            )
        }

        // Creator earnings pill (top-left) while on an active call — animates up in real time
        if (s.phase == Phase.Active && s.isCreator) {
            // For example, 30 earned plus 10 gift coins at 5 cents per coin, plus 100 fixed cents,
            // gives 40 × 5 + 100 = 300 cents. That total is passed to the pill, which animates it.
            val cents = (s.earnCoins + s.giftCoins) * s.centsPerCoin + s.fixedCents
            EarningsPill(
                coins = s.earnCoins + s.giftCoins,
                cents = cents,
                sub = if (s.free) "chamada grátis" else "${s.price} moedas/min",
                modifier = Modifier.statusBarsPadding().padding(start = 12.dp, top = 56.dp).align(Alignment.TopStart)
            )
        }
        // Call timer (top-left) while connected
        if (s.phase == Phase.Active) {
            // The pill shares the top-left corner with the earnings pill, which is pushed 56dp
            // lower so the two stack.
            Row(
                Modifier.statusBarsPadding().padding(12.dp).align(Alignment.TopStart)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .5f)).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(LiveRed))
                Spacer(Modifier.width(6.dp))
                // Free calls count down from the profile's freeCallSeconds, or from 30 when no
                // profile is loaded. Paid calls count up. The profile is read without collecting
                // it, so a profile change alone does not update the limit until the next
                // recomposition.
                Timer(s.startedAt, if (s.free) Store.me.value?.freeCallSeconds ?: 30 else null)
                // Clients see their balance from the live profile first, then fall back to the
                // call state's coins, then to 0.
                if (!s.isCreator) { Spacer(Modifier.width(10.dp)); Coins(Store.me.collectAsState().value?.coins ?: s.coins ?: 0) }
            }
        }
        // "balance depleted this minute" warning
        if (s.lowBalance && s.phase == Phase.Active && !s.isCreator) {
            Column(Modifier.align(Alignment.Center).padding(24.dp).clip(RoundedCornerShape(16.dp)).background(Color.Black.copy(alpha = .7f)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Suas moedas acabam neste minuto", color = Color.White, fontWeight = FontWeight.Bold)
                Text("Recarregue para continuar a conversa.", color = Color.White.copy(alpha = .8f))
            }
        }

        // "has sent you a gift" — animated notice
        s.lastGift?.let { g ->
            val visible = remember(g.at) { mutableStateOf(true) }
            // hide after ~3.5s
            LaunchedEffect(g.at) { delay(3500); visible.value = false }
            AnimatedVisibility(
                visible = visible.value, modifier = Modifier.align(Alignment.Center),
                enter = scaleIn() + fadeIn(), exit = fadeOut()
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(g.emoji, fontSize = 96.sp)
                    Text("${g.from} enviou ${g.name}", color = Color.White, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .5f)).padding(horizontal = 12.dp, vertical = 4.dp))
                }
            }
        }

        // Controls
        Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Controls switch on the phase: answer and decline while ringing, the summary and
            // buttons once ended, and the in-call toolbar otherwise.
            when (s.phase) {
                // Decline hangs up directly. Accept uses a video or phone icon to match the call
                // kind and goes through the permission check.
                Phase.Incoming -> Row(horizontalArrangement = Arrangement.spacedBy(64.dp), verticalAlignment = Alignment.Top) {
                    RoundButton(Icons.Default.CallEnd, "Recusar", LiveRed, 72.dp) { CallController.hangup() }
                    RoundButton(if (s.kind == "video") Icons.Default.Videocam else Icons.Default.Call, "Atender", Online, 72.dp) { acceptWithPerms() }
                }
                Phase.Ended -> {
                    // The report card needs both the creator role and a known call id.
                    if (s.isCreator && s.callId != null) CallReportCard(s.callId!!)
                    // The recharge offer appears only for a client whose call ended for lack of
                    // balance or because the free time ran out. free_ended also states how many
                    // free calls remain.
                    if (s.endReason == "no_balance" || s.endReason == "free_ended") {
                        if (!s.isCreator) {
                            if (s.endReason == "free_ended") {
                                val left = Store.me.collectAsState().value?.freeCalls ?: 0
                                Text(
                                    if (left > 0) "Você ainda tem $left chamada(s) grátis. Recarregue para conversar sem limite de tempo."
                                    else "Suas chamadas grátis acabaram. Recarregue moedas para continuar conversando.",
                                    color = Color.White, textAlign = TextAlign.Center
                                )
                                Spacer(Modifier.height(10.dp))
                            }
                            // The call is dismissed first, so the call state is cleared before
                            // navigation to the recharge flow.
                            BusyButton("Recarregar moedas", false, Modifier.fillMaxWidth(), onClick = { CallController.dismiss(); onRecharge() })
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    BusyButton("Fechar", false, Modifier.fillMaxWidth(), color = Color.DarkGray, onClick = { CallController.dismiss() })
                }
                else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    RoundButton(if (s.micOn) Icons.Default.Mic else Icons.Default.MicOff, "Microfone", Color.White.copy(alpha = .2f)) { CallController.toggleMic() }
                    if (s.kind == "video") {
                        RoundButton(if (s.camOn) Icons.Default.Videocam else Icons.Default.VideocamOff, "Câmera", Color.White.copy(alpha = .2f)) { CallController.toggleCam() }
                        RoundButton(Icons.Default.Cameraswitch, "Virar câmera", Color.White.copy(alpha = .2f)) { CallController.flipCamera() }
                    }
                    // Gifting is offered only to clients, and only once the call is Active.
                    if (!s.isCreator && s.phase == Phase.Active) {
                        RoundButton(Icons.Default.CardGiftcard, "Presente", Pink) { giftOpen = true }
                    }
                    RoundButton(Icons.Default.CallEnd, "Desligar", LiveRed, 64.dp) { CallController.hangup() }
                }
            }
        }
    }

    if (giftOpen) {
        // onSent shows the sender's own gift notice locally. onRecharge hangs up, dismisses the
        // ended state, then navigates, so no call survives the trip to recharge.
        GiftSheet(s.peerId, s.callId, onDismiss = { giftOpen = false }, onSent = { gift -> CallController.showOwnGift(gift.emoji, gift.name) },
        onRecharge = { CallController.hangup(); CallController.dismiss(); onRecharge() })
    }
}

/**
 * Builds the caption shown under the avatar. Incoming and Active texts depend on whether the call
 * kind is video.
 */
private fun phaseText(s: CallUi) = when (s.phase) {
    Phase.Calling -> if (s.free) "Chamada grátis de boas-vindas" else if (s.price > 0) "Chamando… (${s.price} moedas/min)" else "Chamando…"
    Phase.Incoming -> if (s.kind == "video") "Chamada de vídeo recebida" else "Chamada de voz recebida"
    Phase.Connecting -> "Conectando…"
    // A video call that reaches this caption has no rendered remote track. It reads as waiting
    // when the peer is connected and as reconnecting when not.
    Phase.Active -> if (s.kind == "video") (if (s.peerConnected) "Aguardando vídeo…" else "Reconectando…") else "Chamada de voz em andamento"
    // An error message wins, then the label for endReason, then a generic text. For example, with
    // 3 minutes at 20 coins per minute, it appends "3 min · 60 moedas" on a new line.
    Phase.Ended -> (s.error ?: CALL_END_LABELS[s.endReason] ?: "Chamada encerrada") + (if (s.minutes > 0) "\n${s.minutes} min · ${s.minutes * s.price} moedas" else "")
    Phase.Idle -> ""
}

@Composable
private fun Timer(startedAt: Long, limitSeconds: Int? = null) {
    // The clock updates about once a second. Keying the effect on startedAt restarts the loop for
    // a new call, and the loop is cancelled when Timer leaves composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startedAt) {
        while (true) { now = System.currentTimeMillis(); delay(1000) }
    }
    // Elapsed whole seconds, clamped at 0 so a start time ahead of the device clock never shows a
    // negative value.
    val t = ((now - startedAt) / 1000).coerceAtLeast(0)
    if (limitSeconds != null) {
        // For example, with a 30 s limit and 12 s elapsed it shows "Grátis · 18 s", and it holds
        // at 0 once the limit passes.
        val rem = (limitSeconds - t).coerceAtLeast(0)
        Text("Grátis · ${rem} s", color = Color.White, fontWeight = FontWeight.SemiBold)
    } else {
        // For example, 125 s becomes "02:05". Past 99 minutes the minute field simply grows wider.
        Text("%02d:%02d".format(t / 60, t % 60), color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RoundButton(icon: ImageVector, label: String, color: Color, size: Dp = 56.dp, onClick: () -> Unit) {
    FilledIconButton(onClick = onClick, modifier = Modifier.size(size), colors = IconButtonDefaults.filledIconButtonColors(containerColor = color)) {
        // The label is used as the icon's content description, since the button shows no visible
        // text.
        Icon(icon, label, tint = Color.White)
    }
}

/** Looping video for the simulated background of a call. */
@Composable
private fun SimVideo(url: String, modifier: Modifier) {
    AndroidView(modifier = modifier, factory = { c ->
        android.widget.VideoView(c).apply {
            // The relative path is turned into a full address with Api.url before parsing.
            setVideoURI(android.net.Uri.parse(Api.url(url)))
            // Playback starts only once the player is prepared, and looping makes the clip repeat
            // for the whole call.
            setOnPreparedListener { it.isLooping = true; start() }
            // Returning true marks the error as handled, so the platform VideoView shows no error
            // dialog and the background simply stays empty.
            setOnErrorListener { _, _, _ -> true }
        }
    }, onRelease = { it.stopPlayback() })
}

/** Creator-facing profit card after a completed call. */
@Composable
private fun CallReportCard(callId: Int) {
    var report by remember { mutableStateOf<CallReport?>(null) }
    // Fetch the report three times, 1.2 s apart; a failed fetch keeps the last result.
    LaunchedEffect(callId) {
        // Each successful attempt overwrites the state, so the card always shows the most recent
        // result and can refresh its totals between tries. The whole effect lasts about 3.6 s,
        // counting the final delay.
        repeat(3) {
            report = runCatching { Api.service.callReport(callId) }.getOrNull() ?: report
            delay(1200)
        }
    }
    // Until a report arrives, nothing is drawn, and the Ended controls stand alone.
    val r = report ?: return
    Column(
        Modifier.fillMaxWidth().padding(bottom = 14.dp).clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Violet, Pink))).padding(18.dp),
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Resumo da chamada", color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.labelLarge)
        Text("+${brl(r.totalCents)}", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Text("com ${r.clientName}" + if (r.free) " · chamada grátis (paga pela plataforma)" else "",
            color = Color.White.copy(alpha = .9f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Seconds are shown as minutes and seconds without a leading zero on minutes, so 125 s
            // reads "2:05".
            ReportPill("Duração", "%d:%02d".format(r.durationSeconds / 60, r.durationSeconds % 60), Modifier.weight(1f))
            ReportPill("Minutos", "${r.minutes}", Modifier.weight(1f))
            // Shows the gift count followed by the gift emojis, or a bare 0 when there were none.
            ReportPill("Presentes", if (r.gifts > 0) "${r.gifts} ${r.giftEmojis}" else "0", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReportPill("Ganho da chamada", brl(r.callCents), Modifier.weight(1f))
            ReportPill("Ganho em presentes", brl(r.giftCents), Modifier.weight(1f))
        }
    }
}

@Composable
private fun ReportPill(label: String, value: String, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = .16f)).padding(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = Color.White.copy(alpha = .8f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        Text(value, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Live "you're earning" pill — tweens up as minutes/tips accrue during a creator's call. */
@Composable
fun EarningsPill(coins: Int, cents: Int, sub: String, modifier: Modifier = Modifier) {
    // Each new coins value is tweened from the previous value over 900 ms, so accrued minutes and
    // gifts count upward smoothly. The first composition shows the value as is.
    val animCoins by animateIntAsState(coins, tween(900), label = "moedas")
    // The money figure animates on its own 900 ms tween from the cents total computed in
    // CallScreen.
    val animCents by animateIntAsState(cents, tween(900), label = "reais")
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(Brush.linearGradient(listOf(Color(0xFF2ECC71).copy(alpha = .9f), Color(0xFF1E9E57).copy(alpha = .9f)))).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("💰 ", fontSize = 16.sp)
            Text("$animCoins", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
            Text(" moedas · ${brl(animCents)}", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        Text("Você está ganhando · $sub", color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.labelSmall)
    }
}
