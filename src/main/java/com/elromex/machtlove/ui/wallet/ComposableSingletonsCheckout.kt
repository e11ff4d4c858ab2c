/*
 * Holds checkout button labels as top-level composable lambdas, so each one is created once and
 * the same instance is reused on every recomposition. The RowScope receiver lets each one be
 * passed directly as a button's content slot.
 */
package com.elromex.machtlove.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The label is set to white and bold. The close labels below set neither, so they take the color
 * and weight of the surrounding content.
 */
internal val checkoutContinueButton: @Composable RowScope.() -> Unit = {
    Text("Continuar", color = Color.White, fontWeight = FontWeight.Bold)
}

// Conteúdo dos botões "Fechar"
internal val checkoutCloseButtonFirst: @Composable RowScope.() -> Unit = {
    Text("Fechar")
}

/**
 * Renders the same text as checkoutCloseButtonFirst but is a separate lambda object.
 */
internal val checkoutCloseButtonSecond: @Composable RowScope.() -> Unit = {
    Text("Fechar")
}
