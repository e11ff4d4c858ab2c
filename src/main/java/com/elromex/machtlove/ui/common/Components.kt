/*
 * Shared Jetpack Compose building blocks: Portuguese labels for server reason codes, a Brazilian
 * real formatter, and small widgets for avatars, status dots, coin amounts, busy buttons and
 * toasts. The gift bottom sheet combines them. It loads the gift catalogue once and shows the
 * current balance from Store.me in its header. Each grid cell is handed the sheet's state holders,
 * the coroutine scope and the callbacks. Whenever the low-balance holder holds a gift, a recharge
 * dialog is shown over the sheet.
 */
package com.elromex.machtlove.ui.common

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Gift
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.ui.theme.gold
import com.elromex.machtlove.ui.theme.pink
import com.elromex.machtlove.ui.theme.violet
import java.text.NumberFormat
import java.util.Locale

/* ---------- Shared UI ---------- */

/** Human labels for server-generated ledger reasons. */
val LEDGER_LABELS = mapOf(
    "purchase" to "Compra de moedas",
    "gift_sent" to "Presente enviado",
    "gift_received" to "Presente recebido",
    "call_charge" to "Minuto de chamada",
    "call_earning" to "Ganho de chamada",
    "call_refund" to "Minuto devolvido",
    "admin_adjust" to "Ajuste da equipe",
    "withdrawal" to "Saque",
    "withdrawal_reverted" to "Saque devolvido",
    "manager_commission" to "Comissão de gerente",
    "affiliate_commission" to "Comissão de indicação",
    "task_bonus" to "Bônus de tarefa",
    "rank_bonus" to "Prêmio do ranking",
    "purchase_bonus" to "Bônus de nível na recarga",
    "level_reward" to "Prêmio por subir de nível",
    "free_call_earning" to "Chamada grátis (paga pelo app)",
)

/** Why a call ended, in plain words. */
val CALL_END_LABELS = mapOf(
    "no_balance" to "Moedas acabaram",
    "hangup_client" to "Chamada encerrada",
    "hangup_creator" to "Ela encerrou a chamada",
    "creator_dropped" to "A conexão dela caiu",
    "client_dropped" to "A conexão caiu",
    "missed" to "Não atendida",
    "declined" to "Chamada recusada",
    "canceled" to "Chamada cancelada",
    "connect_failed" to "Não foi possível conectar",
    "admin" to "Encerrada pela equipe",
    "free_ended" to "Fim da chamada grátis",
)

/**
 * The value is in cents and is divided by 100.0 to get reais, then formatted with the pt-BR
 * currency format, so 1990 becomes "R$ 19,90" with a comma for the decimal. A new formatter is
 * built on every call.
 */
fun brl(cents: Int): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)

/** Round/square avatar with initials fallback when there's no photo.
 *  square=true renders square corners; circle otherwise. */
@Composable
fun Avatar(url: String?, name: String, size: Dp, modifier: Modifier = Modifier, square: Boolean = false, high: Boolean = false) {
    // Both the clip and the background below use this shape, so the gradient, the photo and the
    // letter all stay inside a circle or a sharp-cornered square.
    val shape = if (square) RoundedCornerShape(0.dp) else CircleShape
    // The pink-to-violet gradient is painted first, so it shows behind the initial when there is
    // no photo and wherever the image does not cover.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(Brush.linearGradient(listOf(pink, violet))),
        contentAlignment = Alignment.Center,
    ) {
        // A blank but non-null url still goes to the image loader and does not fall back to the
        // initial.
        if (url != null) {
            // The url is passed through Api.url before loading, and Crop fills the whole box
            // without distorting the photo.
            AsyncImage(
                model = Api.url(url),
                contentDescription = "Foto de $name",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                // high=true draws large photos (profile header) with high-quality filtering.
                filterQuality = if (high) FilterQuality.High else FilterQuality.Low,
            )
        } else {
            // Shows the first character of the name in upper case, or nothing if the name is
            // empty. The font size follows the avatar size, so a 48 dp avatar gets 48 / 2.4 = 20
            // sp.
            Text(
                name.take(1).uppercase(),
                color = Color.White,
                fontSize = (size.value / 2.4).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Small colored presence/status dot. */
@Composable
fun StatusDot(color: Color, size: Dp = 10.dp) {
    // The clip comes before the background so the colour is painted as a circle and not as a
    // square.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** Gold coin marker and N with optional unit suffix. */
@Composable
fun Coins(n: Int, modifier: Modifier = Modifier, suffix: String = "") {
    // Centring vertically keeps the small 12 sp dot in line with the number text.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("●", color = gold, fontSize = 12.sp)
        Spacer(Modifier.size(4.dp))
        // The suffix is appended with no separator, so any space has to be part of the suffix
        // itself.
        Text("$n$suffix", fontWeight = FontWeight.SemiBold)
    }
}

/** Primary action button that shows a spinner and disables itself
 *  while [busy]. */
@Composable
fun BusyButton(
    text: String,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = pink,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    // The height is fixed at 50 dp so the button does not change size when the spinner replaces
    // the label.
    Button(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(14.dp),
        // secondary=true gives the quieter surface colour instead of color.
        colors = ButtonDefaults.buttonColors(containerColor = if (secondary) MaterialTheme.colorScheme.surfaceVariant else color),
    ) {
        // The button is already disabled while busy, so clicks cannot fire again until busy is
        // false.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Toast helper usable from composables. */
@Composable
fun toast(): (String) -> Unit {
    // This reads a composition local, so toast() can only be called during composition. The lambda
    // it returns can then be used from click handlers or coroutines.
    val context = LocalContext.current
    // Keyed on the context, this returns the same lambda across recompositions until the context
    // changes.
    return remember(context) {
        { msg: String -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }
}

/** Bottom sheet for sending gifts on the calling screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GiftSheet(
    toUserId: Int,
    callId: Int? = null,
    liveId: Int? = null,
    onDismiss: () -> Unit,
    onSent: (Gift) -> Unit = {},
    onRecharge: (() -> Unit)? = null,
) {
    var gifts by remember { mutableStateOf(emptyList<Gift>()) }
    // The State object itself is kept so it can be handed to the grid cells, and the delegate
    // below lets this function read and clear it directly.
    val lowForState = remember { mutableStateOf<Gift?>(null) }
    var lowFor by lowForState
    // Only the holder is kept here, because this function reads it only through the cell content
    // it passes it to.
    val sendingState = remember { mutableStateOf<Int?>(null) }
    // With no initial value given, this needs Store.me to be a StateFlow. A null user is shown as
    // a balance of 0.
    val meState = Store.me.collectAsState()
    val me by meState
    val scope = rememberCoroutineScope()
    val toast = toast()

    // Keyed on Unit, this runs once when the sheet enters composition. Any failure leaves an empty
    // grid, and no message is shown.
    LaunchedEffect(Unit) { gifts = runCatching { Api.service.gifts() }.getOrElse { emptyList() } }

    // The sheet has no visibility flag of its own, so onDismiss must remove it from composition to
    // close it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text("Enviar presente", style = MaterialTheme.typography.titleMedium)
                Coins(me?.coins ?: 0)
            }
            Spacer(Modifier.height(12.dp))
            // Fixed at three columns, with 10 dp gaps both ways.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cells are addressed by index into the current gift list and have no stable keys.
                items(gifts.size) {
                    // The call returns a function, which is invoked straight away with the grid
                    // item scope and the index.
                    GiftSheetItemContent(gifts, onSent, meState, scope, toUserId, callId, liveId, onDismiss, toast, sendingState, lowForState)(this, it)
                }
            }
        }
    }

    // While lowFor is set, the dialog stays open on top of the sheet. "Agora não" only clears it.
    // "Recarregar" clears it, closes the sheet and then calls onRecharge, and that button is
    // disabled when no onRecharge is given. The message shows the gift's price and the current
    // balance.
    lowFor?.let { gift ->
        AlertDialog(
            onDismissRequest = { lowFor = null },
            confirmButton = {
                TextButton(
                    onClick = { lowFor = null; onDismiss(); onRecharge?.invoke() },
                    enabled = onRecharge != null,
                ) { Text("Recarregar") }
            },
            dismissButton = { TextButton(onClick = { lowFor = null }) { Text("Agora não") } },
            title = { Text("Saldo insuficiente") },
            text = {
                Text("${gift.emoji} ${gift.name} custa ${gift.coins} moedas e você tem ${me?.coins ?: 0}. Recarregue na carteira para enviar.")
            },
        )
    }
}
