/*
 * Defines reusable composable text snippets for the wallet screen: a currency prefix, confirm and
 * cancel labels, a cash-out label and section headings. The receiver type matches where each
 * snippet is used. RowScope is for button content, LazyItemScope is for lazy-list items, and the
 * prefix and cash-out label have no receiver for plain slots.
 */
package com.elromex.machtlove.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Símbolo R$
internal val walletCurrencyPrefix: @Composable () -> Unit = {
    Text("R$ ")
}

// Botão de confirmar
internal val walletConfirmButton: @Composable RowScope.() -> Unit = {
    Text("Confirmar")
}

// Botão de cancelar
internal val walletCancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

// Botão de Sacar (na WalletScreen)
internal val walletCashOutButton: @Composable () -> Unit = {
    Text("Sacar ganhos")
}

// Títulos das Seções
internal val walletBuyCoinsTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Comprar moedas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * Styled the same way as walletBuyCoinsTitle. It uses titleMedium, and the explicit fontWeight
 * overrides whatever weight that style defines.
 */
internal val walletHistoryTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Histórico", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
