package com.elromex.machtlove.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.navigation.NavHostController

import com.elromex.machtlove.data.RtEvent
import com.elromex.machtlove.data.Store

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reage aos eventos tempo-real DENTRO da sessão logada:
 * - live_started: "X entrou ao vivo" com ação de assistir (sobe o gate de mídia);
 * - withdrawal: resultado do saque;
 * - kyc: atualiza o usuário e avisa o resultado da verificação;
 * - rank_bonus: atualiza o usuário e avisa o prêmio do ranking.
 */
internal class LoggedInEventCollector(
    private val snack: SnackbarHostState,
    private val needMedia: (() -> Unit) -> Unit,
    private val nav: NavHostController,
) : FlowCollector<RtEvent> {
    /**
     * Each showSnackbar suspends until dismissed, so events are handled one at a time; unknown
     * types are ignored.
     */
    override suspend fun emit(value: RtEvent) {
        when (value.type) {
            "live_started" -> {
                val name = value.data["displayName"]?.jsonPrimitive?.content
                val r = snack.showSnackbar("$name entrou ao vivo", actionLabel = "Assistir")
                if (r == SnackbarResult.ActionPerformed) {
                    // Navigation runs only through needMedia's callback; a missing liveId throws
                    // here.
                    needMedia { nav.navigate("live/${value.data["liveId"]!!.jsonPrimitive.int}") }
                }
            }
            "withdrawal" -> {
                val status = value.data["status"]?.jsonPrimitive?.content
                // Any status other than "paid", even none, shows the refusal text.
                val msg = if (status == "paid") "Seu saque foi pago!" else "Seu saque foi recusado; o valor voltou para seu saldo."
                snack.showSnackbar(msg)
            }
            "kyc" -> {
                // Refreshed first, since the snackbar below suspends until dismissed.
                Store.refreshMe()
                val status = value.data["status"]?.jsonPrimitive?.content
                val msg = if (status == "approved") "Sua identidade foi verificada! ✓"
                          else "Sua verificação foi recusada. Veja no Perfil."
                snack.showSnackbar(msg)
            }
            "rank_bonus" -> {
                Store.refreshMe()
                // An unknown or missing period gives "". Example: weekly, position 3 → "ficou em
                // 3º no ranking da semana".
                val per = mapOf("daily" to "do dia", "weekly" to "da semana", "monthly" to "do mês")[value.data["period"]?.jsonPrimitive?.content] ?: ""
                val pos = value.data["position"]?.jsonPrimitive?.content
                snack.showSnackbar("🏆 Você ficou em ${pos}º no ranking $per e ganhou um prêmio!")
            }
        }
    }
}
