/*
 * Holds composable lambdas, built once, that show fixed Portuguese text for an app-update dialog:
 * a new-version title and three action labels.
 */
package com.elromex.machtlove.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateDialog {
    /**
     * The three labels take a RowScope receiver to fit button content slots, while the title has
     * none.
     */
    val updateNowLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Atualizar agora")
    }

    val openLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Abrir")
    }

    val updateLaterLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Atualizar mais tarde")
    }

    val newVersionTitle: @Composable () -> Unit = @Composable {
        Text(text = "Nova versão disponível")
    }
}
