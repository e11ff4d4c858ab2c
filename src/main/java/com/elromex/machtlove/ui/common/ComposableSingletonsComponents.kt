/*
 * Holds composable lambdas, built once, that show fixed Portuguese text for an insufficient-coins
 * prompt: a title and two action labels.
 */
package com.elromex.machtlove.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsComponents {
    val insufficientCoinsTitle: @Composable () -> Unit = @Composable {
        Text(text = "Moedas insuficientes")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * as a button's content.
     */
    val rechargeNowLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Recarregar agora")
    }

    val notNowLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Agora não")
    }
}
