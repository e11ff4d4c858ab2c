package com.elromex.machtlove.ui.common

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.ui.theme.pink
import com.elromex.machtlove.ui.theme.violet

/** Top row of a pushed screen: back arrow and title. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ComposableSingletonsExtras.backIcon)
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

/** Level pill ("Nível 3"); compact gives the short form ("Nv 3") for list rows. */
@Composable
fun LevelBadge(level: Int, compact: Boolean = false) {
    Text(
        if (compact) "Nv $level" else "Nível $level",
        Modifier.padding(start = 6.dp).clip(RoundedCornerShape(50)).background(Brush.linearGradient(listOf(pink, violet)))
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = if (compact) 10.sp else 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A task metric's value in its unit: money metrics (cents) as BRL, time metrics as minutes
 * (seconds are counted down to whole minutes), any other metric as the plain count. For example,
 * ("earnings_cents", 1990) gives "R$ 19,90" and ("call_seconds", 600) gives "10 min".
 */
fun metricValue(metric: String, value: Int): String = when {
    metric.contains("cents", ignoreCase = true) -> brl(value)
    metric.contains("second", ignoreCase = true) -> "${value / 60} min"
    metric.contains("minute", ignoreCase = true) -> "$value min"
    else -> "$value"
}

/** dd/MM of an ISO date-time such as "2025-03-07T18:20:00Z" ("07/03"); "" for null. */
fun shortDate(iso: String?): String =
    if (iso == null || iso.length < 10) "" else "${iso.substring(8, 10)}/${iso.substring(5, 7)}"

/** Full-screen photo on black; a tap anywhere or back closes it. */
@Composable
fun PhotoViewer(url: String, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = Api.url(url),
                contentDescription = "Foto",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Plays a profile's intro video in a platform VideoView (as the call screen's simulated video
 * does), looping, with the system playback controls. A video that fails to load leaves the area
 * empty.
 */
@Composable
fun ProfileVideo(url: String, modifier: Modifier = Modifier) {
    // A new url builds a new player.
    key(url) {
        AndroidView(modifier = modifier, factory = { c ->
            VideoView(c).apply {
                setMediaController(MediaController(c).also { it.setAnchorView(this) })
                setVideoURI(Uri.parse(Api.url(url)))
                setOnPreparedListener { it.isLooping = true; start() }
                setOnErrorListener { _, _, _ -> true }
            }
        }, onRelease = { it.stopPlayback() })
    }
}
