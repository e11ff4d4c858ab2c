/*
 * Walks a coin purchase from choosing a payment method to confirmation. The method sheet reports
 * "pix" or "card" to its caller, and CheckoutDialog later branches on those same strings through
 * the order's method. CheckoutDialog holds the paid flag and the seconds left, and a single
 * coroutine updates both. It opens the checkout page for card orders, then polls the server for
 * the order status until the order is paid, canceled or expired. The dialog body renders
 * PixWaiting, CardWaiting or Approved from that state, and every exit path ends in either onPaid
 * or onClose.
 */
package com.elromex.machtlove.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Order
import com.elromex.machtlove.data.Package
import com.elromex.machtlove.ui.common.BusyButton
import com.elromex.machtlove.ui.common.brl
import com.elromex.machtlove.ui.common.toast
import com.elromex.machtlove.ui.theme.online
import com.elromex.machtlove.ui.theme.pink
import com.elromex.machtlove.ui.theme.violet
import kotlinx.coroutines.delay

/**
 * Offers the payment methods for package p as a bottom sheet. onPick receives the literal "pix" or
 * "card". The sheet does not close itself on a pick, so closing it is up to the caller through
 * onDismiss or its own state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayMethodSheet(p: Package, onPick: (method: String) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Como você quer pagar?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("${p.coins} moedas por ${brl(p.priceCents)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // These method strings must match the comparisons with o.method in CheckoutDialog. Any
            // other value falls through to the Pix layout there.
            MethodRow(Icons.Filled.QrCode2, "Pix", "QR Code ou copia e cola · aprovação na hora") { onPick("pix") }
            MethodRow(Icons.Filled.CreditCard, "Cartão de crédito ou débito", "Página segura da Stripe") { onPick("card") }
        }
    }
}

/**
 * Draws one tappable option card with a tinted circular icon badge and a title over a subtitle.
 */
@Composable
private fun MethodRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the touch ripple follow
    // the rounded corners.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(pink.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = pink)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Shows a modal for an order that already exists and waits for the server to mark it paid. When it
 * is paid, the body switches to the approval view. onPaid only fires once the user dismisses the
 * dialog or taps continue.
 */
@Composable
fun CheckoutDialog(o: Order, onPaid: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val toast = toast()
    var paid by remember { mutableStateOf(false) }
    // Seconds left before the dialog gives up, so 1800 is thirty minutes. PixWaiting shows it as a
    // countdown.
    var left by remember { mutableIntStateOf(1800) }

    // Keyed on the order id, so recomposition does not restart polling. A new id cancels this loop
    // and starts a fresh one.
    LaunchedEffect(o.id) {
        // The browser is launched once, when the effect starts. runCatching keeps a missing
        // handler for the URL from crashing the dialog, and CardWaiting's button can open it
        // again.
        if (o.method == "card" && o.checkoutUrl != null) {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.checkoutUrl))) }
        }
        // count down every second and poll the order status every third second
        var tick = 0
        // The paid condition is checked only before each one-second delay. After a paid status
        // arrives, the loop therefore exits at the top of the next pass.
        while (!paid) {
            delay(1000); left--; tick++
            if (tick % 3 == 0) {
                // A network or parse failure yields null, which matches neither status. The loop
                // simply polls again three seconds later.
                val st = runCatching { Api.service.order(o.id) }.getOrNull()
                if (st?.status == "paid") paid = true
                if (st?.status == "canceled") { toast("Pedido cancelado ou expirado"); onClose(); break }
                // The expiry check runs only on polling ticks. It still fires on time because 1800
                // is a multiple of 3: at tick 1800, left reaches 0 and onClose is called.
                if (left <= 0) { onClose(); break }
            }
        }
    }

    // Dismissing outside the dialog after approval still counts as completion, so the wallet can
    // refresh through onPaid.
    Dialog(onDismissRequest = { if (paid) onPaid() else onClose() }) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(MaterialTheme.colorScheme.surface).padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Approved takes precedence over the method, so both card and Pix orders end on the
            // same success view.
            if (paid) {
                Approved(o.coins, onPaid)
            } else if (o.method == "card") {
                CardWaiting(o, onClose)
            } else {
                PixWaiting(o, left, onClose) {
                    // The copied text is the raw pixCode. If pixCode is null, the clip holds no
                    // text but the toast still shows.
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Pix", o.pixCode))
                    toast("Código Pix copiado")
                }
            }
        }
    }
}

/**
 * Lays out the Pix payment steps as children of the caller's Column. It receives left from
 * CheckoutDialog and only displays it; the copy action is injected by the caller.
 */
@Composable
private fun PixWaiting(order: Order, left: Int, onClose: () -> Unit, onCopy: () -> Unit) {
    Text("Pague com Pix", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    Text("${brl(order.priceCents)} → ${order.coins} moedas", color = pink, fontWeight = FontWeight.Bold)
    // Decoding is remembered per qrBase64 string, so recompositions every second do not decode the
    // image again. Invalid Base64 or undecodable bytes give null instead of throwing.
    val bmp = remember(order.qrBase64) {
        order.qrBase64?.let { runCatching { val b = Base64.decode(it, Base64.DEFAULT); BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull() }
    }
    if (bmp != null) {
        Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(10.dp)) {
            Image(bmp.asImageBitmap(), "QR Code do Pix", Modifier.size(220.dp))
        }
        Text("Abra o app do banco, escolha Pix → Ler QR Code. Ou copie o código:",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    } else {
        // With no QR image, the hint depends on provider: "mock" gets the manual-confirmation
        // text, and any other provider is told to paste the code.
        val msg = if (order.provider == "mock") "Pagamento simulado (gateway ainda não configurado): a equipe confirma manualmente." else "Copie o código e cole no app do banco em Pix Copia e Cola."
        Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
    // Shown in monospace and capped at three lines; a null code renders as an empty box.
    Text(order.pixCode ?: "", Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(10.dp),
        fontFamily = FontFamily.Monospace, maxLines = 3, style = MaterialTheme.typography.bodySmall)
    BusyButton("Copiar código Pix", false, Modifier.fillMaxWidth(), onClick = onCopy)
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        // Minutes come from integer division and seconds are zero-padded. For example, left = 125
        // gives "2:05", and left = 1800 gives "30:00".
        Text("Aguardando pagamento · expira em ${left / 60}:${(left % 60).toString().padStart(2, '0')}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    TextButton(onClose) { Text("Fechar") }
}

/**
 * The card branch has no countdown. It relies on the same polling in CheckoutDialog and offers a
 * way to reopen the checkout page.
 */
@Composable
private fun CardWaiting(order: Order, onClose: () -> Unit) {
    val ctx = LocalContext.current
    Icon(Icons.Filled.CreditCard, null, Modifier.size(56.dp), tint = pink)
    Text("Pagamento com cartão", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    Text("${brl(order.priceCents)} → ${order.coins} moedas", color = pink, fontWeight = FontWeight.Bold)
    Text("Finalize na página segura da Stripe que abrimos no navegador. Quando aprovar, volte aqui: as moedas caem sozinhas.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp)); Text("Aguardando aprovação…")
    }
    // Reopens the checkout URL in case the first launch failed or the browser was closed. A null
    // URL makes the tap a no-op.
    BusyButton("Abrir página de pagamento", false, Modifier.fillMaxWidth()) {
        order.checkoutUrl?.let { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
    }
    TextButton(onClose) { Text("Fechar") }
}

/**
 * Celebrates a completed purchase with a bouncing badge and the credited coin count. onDone is
 * wired to the continue button.
 */
@Composable
private fun Approved(coins: Int, onDone: () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // Flipping shown after the first frame starts the animation from 0.3. Setting it true directly
    // would render at full size with no animation.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio below 1 makes the spring overshoot 1f and settle, which produces the bounce.
    val scale by animateFloatAsState(if (shown) 1f else 0.3f, spring(dampingRatio = 0.45f), label = "ok")
    Box(Modifier.size(110.dp).scale(scale).clip(CircleShape).background(Brush.linearGradient(listOf(online, online.copy(alpha = 0.7f)))), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(72.dp), tint = Color.White)
    }
    Text("Pagamento aprovado!", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
    Text("+$coins moedas", color = pink, fontSize = 32.sp, fontWeight = FontWeight.Black)
    Text("Já estão na sua carteira. Boas conversas! 💗", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    Spacer(Modifier.height(4.dp))
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brush.linearGradient(listOf(pink, violet)))) {
        TextButton(onDone, Modifier.fillMaxWidth()) { Text("Continuar", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}
