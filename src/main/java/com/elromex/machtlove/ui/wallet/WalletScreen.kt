/*
 * Shows the user's coin balance, a creator earnings panel with cash-out and recent withdrawals,
 * the coin packages for sale and the coin ledger. WalletScreen keeps every piece of screen state
 * in remembered MutableState holders and passes the holders themselves to load and buy, so those
 * functions can write results back from coroutines. On entry one effect loads packages, payment
 * methods and then the wallet. A price tap goes through WalletPayAction, the payment sheet and
 * buy; a created order opens CheckoutDialog. Closing the checkout or withdraw dialog clears its
 * state and launches a refresh.
 */
package com.elromex.machtlove.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Me
import com.elromex.machtlove.data.Order
import com.elromex.machtlove.data.PaymentMethods
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.Wallet
import com.elromex.machtlove.data.Withdrawals
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.data.Package
import com.elromex.machtlove.ui.common.BusyButton
import com.elromex.machtlove.ui.common.LEDGER_LABELS
import com.elromex.machtlove.ui.common.brl
import com.elromex.machtlove.ui.common.shortDate
import com.elromex.machtlove.ui.common.toast
import com.elromex.machtlove.ui.theme.gold
import com.elromex.machtlove.ui.theme.online
import com.elromex.machtlove.ui.theme.pink
import com.elromex.machtlove.ui.theme.violet

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Refreshes the wallet, the withdrawals (only for creators or users with earnings) and the profile.
internal suspend fun load(walletState: MutableState<Wallet?>, meState: State<Me?>, withdrawalsState: MutableState<Withdrawals?>) {
    var wallet by walletState
    val me by meState
    var withdrawals by withdrawalsState
    // If the call fails, the wallet keeps its previous value and Store.coins is left untouched;
    // both change only on success.
    runCatching { Api.service.wallet() }.onSuccess { wallet = it; Store.coins = it.coins }
    // Reads the profile as it stands at call time, before refreshMe below. If me is still null on
    // first entry, the condition is false and withdrawals are not fetched on this pass.
    if ((me?.earningsCents ?: 0) > 0 || me?.creator != null) {
        // Unlike the wallet, a failed call here sets withdrawals back to null, so the panel falls
        // back to the default minimum and lists no entries.
        withdrawals = runCatching { Api.service.withdrawals() }.getOrNull()
    }
    Store.refreshMe()
}

// Creates the order for package p; buying holds its id until the request finishes.
internal fun buy(scope: CoroutineScope, buyingState: MutableState<Int?>, orderState: MutableState<Order?>, show: (String) -> Unit, p: Package, method: String) {
    var buying by buyingState
    var order by orderState
    // Set synchronously, before the coroutine starts, so the recomposition that follows already
    // disables every price button (enabled = buying == null).
    buying = p.id
    scope.launch {
        val body = buildJsonObject {
            put("packageId", p.id)
            put("method", method)
        }
        // A non-null order is what makes WalletScreen show CheckoutDialog; on failure only a toast
        // appears.
        runCatching { Api.service.createOrder(body) }.onSuccess { order = it }.onFailure { show(it.friendly()) }
        // Runs after both success and failure, which re-enables the package buttons.
        buying = null
    }
}

@Composable
fun WalletScreen() {
    var packages by remember { mutableStateOf<List<Package>>(emptyList()) }
    // Holders are kept as MutableState objects, not only delegated values, because load, buy and
    // the refresh functions need to write into them.
    val walletState = remember { mutableStateOf<Wallet?>(null) }
    val wallet by walletState
    val withdrawalsState = remember { mutableStateOf<Withdrawals?>(null) }
    val withdrawals by withdrawalsState
    var showWithdraw by remember { mutableStateOf(false) }
    val orderState = remember { mutableStateOf<Order?>(null) }
    var order by orderState
    val buyingState = remember { mutableStateOf<Int?>(null) }
    val buying by buyingState
    val selectedPackageState = remember { mutableStateOf<Package?>(null) }
    var selectedPackage by selectedPackageState
    val methodsState = remember { mutableStateOf(PaymentMethods()) }
    var methods by methodsState
    val meState = Store.me.collectAsState()
    val me by meState
    val scope = rememberCoroutineScope()
    // toast() yields a (String) -> Unit; it is passed down as show for user messages.
    val show = toast()

    // fetch packages, payment methods and the user's wallet/earnings on entry.
    LaunchedEffect(Unit) {
        // On failure the list is empty, so no package rows are rendered.
        packages = runCatching { Api.service.packages() }.getOrDefault(emptyList())
        // On failure the default PaymentMethods() stays in place.
        methods = runCatching { Api.service.paymentMethods() }.getOrDefault(methods)
        // Runs only after both calls above finish, because the effect body is sequential.
        load(walletState, meState, withdrawalsState)
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(listOf(pink, violet))).padding(20.dp)) {
                Text("Suas moedas", color = Color.White.copy(alpha = 0.85f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("●", color = gold, fontSize = 26.sp)
                    Spacer(Modifier.padding(4.dp))
                    // While the wallet has not loaded, falls back to the profile's coins, then to
                    // 0.
                    Text("${wallet?.coins ?: me?.coins ?: 0}", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black)
                }
                Text("Moedas pagam minutos de chamada e presentes. Não expiram.", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
            }
        }
        // a creator's earnings panel — available balance + cash-out.
        val earnings = wallet?.earningsCents ?: 0
        // Uses the wallet's earnings, while load gates the withdrawals fetch on the profile's
        // earnings; either source can make the panel appear.
        if (me?.creator != null || earnings > 0) {
            item {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface).padding(20.dp)) {
                    Text("Seus ganhos", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(brl(earnings), color = online, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    // 5000 cents is the fallback whenever withdrawals has not loaded or failed.
                    val min = withdrawals?.minCents ?: 5000
                    Text("Saque mínimo ${brl(min)} · por Pix para a chave no seu CPF",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // Example: earnings 4999 with min 5000 leaves the button disabled; 5000
                    // enables it.
                    BusyButton("Sacar", busy = false, modifier = Modifier.fillMaxWidth(), enabled = earnings >= min) { showWithdraw = true }
                    // Shows at most the first five entries, in the order the list holds them.
                    withdrawals?.items?.take(5)?.forEach { wd ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            Text("Saque ${brl(wd.amountCents)}", Modifier.weight(1f))
                            // backend statuses, mapped to user-facing copy; unknown ones are shown as-is.
                            val label = mapOf("requested" to "Em análise", "paid" to "Pago ✓", "rejected" to "Recusado")[wd.status] ?: wd.status
                            // Only "paid" gets the online colour; every other status, including
                            // unknown ones, is muted.
                            Text(label, color = if (wd.status == "paid") online else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        wd.note?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
        item { Text("Comprar moedas", fontWeight = FontWeight.Bold) }
        items(packages) { p ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("● ${p.coins}", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Text("moedas", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Only the package being bought shows busy, but every button is disabled while any
                // purchase is pending.
                BusyButton(brl(p.priceCents), busy = buying == p.id, enabled = buying == null) {
                    // WalletPayAction(...) returns a function, which the trailing () invokes
                    // immediately on each click.
                    WalletPayAction(p, methodsState, selectedPackageState, scope, buyingState, orderState, show)()
                }
            }
        }
        item {
            Text(
                if (methods.card) "Pague com Pix ou cartão de crédito/débito. As moedas caem assim que o pagamento for aprovado."
                else "Pagamento por Pix. As moedas caem assim que o banco confirmar.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item { Text("Movimentações", fontWeight = FontWeight.Bold) }
        items(wallet?.history.orEmpty()) { e ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp)) {
                // Label precedence: the entry's own note, then the LEDGER_LABELS text for its
                // kind, then the raw kind.
                Text(e.note ?: LEDGER_LABELS[e.kind] ?: e.kind, Modifier.weight(1f))
                Text(shortDate(e.created_at), Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only positive deltas get an explicit "+"; negatives already print their "-". A
                // zero delta shows as "0" in the error colour.
                Text("${if (e.delta > 0) "+" else ""}${e.delta}", color = if (e.delta > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }
    }

    // Both callbacks clear selectedPackage first, so the sheet closes before buy sets buying and
    // starts the request.
    selectedPackage?.let { pack ->
        PayMethodSheet(
            pack,
            { m -> selectedPackage = null; buy(scope, buyingState, orderState, show, pack, m) },
            { selectedPackage = null },
        )
    }
    // Each callback clears order, which removes the dialog, and then runs a different refresh.
    order?.let { o ->
        CheckoutDialog(o, {
            order = null
            scope.launch { refreshAfterPayment(walletState, meState, withdrawalsState) }
        }, {
            order = null
            scope.launch { refreshAfterCheckoutClosed(walletState, meState, withdrawalsState) }
        })
    }
    if (showWithdraw) {
        // Gets the same earnings and the same 5000-cent fallback as the panel, so the dialog's
        // minimum matches the one shown there.
        WithdrawDialog(
            balance = wallet?.earningsCents ?: 0,
            min = withdrawals?.minCents ?: 5000,
        ) {
            showWithdraw = false
            scope.launch { refreshAfterWithdraw(walletState, meState, withdrawalsState) }
        }
    }
}

@Composable
private fun WithdrawDialog(balance: Int, min: Int, onDone: () -> Unit) {
    // Prefilled with the whole balance in reais with a comma decimal. For example, 12345 cents
    // becomes "123.45" and then "123,45". In a locale whose decimal separator is already a comma,
    // the replace changes nothing.
    var amount by remember { mutableStateOf("%.2f".format(balance / 100.0).replace('.', ',')) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val show = toast()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Sacar saldo") },
        text = {
            Column {
                Text("Disponível: ${brl(balance)}. O Pix vai para a chave cadastrada na sua verificação.")
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    amount,
                    { amount = it.filter { c -> c.isDigit() || c == ',' } },
                    label = { Text("Valor (R$)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val cents = ((amount.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).roundToInt()
                    if (cents < min) {
                        show("Mínimo ${brl(min)}")
                        // Returns without closing the dialog, so the user can correct the amount.
                        return@TextButton
                    }
                    busy = true
                    scope.launch {
                        runCatching { Api.service.withdraw(buildJsonObject { put("amountCents", cents) }) }
                            .onSuccess {
                                show("Recebido — pago em até 5 dias úteis")
                                // onDone is the caller's close-and-refresh callback, so a
                                // successful withdrawal also reloads the wallet.
                                onDone()
                            }
                            .onFailure { show(it.friendly()); busy = false }
                    }
                },
            ) { Text("Sacar") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancelar") } },
    )
}
