/*
 * Keeps fixed Compose slot contents for the creator profile screen as lambdas in an object, so
 * each is built once and every use gets the same instance. The plain entries fit icon and text
 * slots; the RowScope entries fit row-based slots such as a Material 3 Button's content. Labels
 * are Portuguese strings.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object CreatorScreenComposableSingletons {
    /**
     * The content description is read by screen readers, and the fixed white tint does not follow
     * the theme's content color.
     */
    val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = Color.White) }

    val moreOptionsIcon: @Composable (() -> Unit) = { Icon(Icons.Default.MoreVert, "Mais opções", tint = Color.White) }

    /**
     * A null content description makes accessibility services skip this icon.
     */
    val reportIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Flag, null) }

    val reportProfileText: @Composable (() -> Unit) = { Text("Denunciar perfil") }

    /**
     * The 8.dp spacer separates the chat icon from its label inside the row.
     */
    val sendMessageButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.Chat, null)
        Spacer(Modifier.width(8.dp))
        Text("Mandar mensagem (grátis)")
    }

    val cancelButtonContent: @Composable (RowScope.() -> Unit) = { Text("Cancelar") }

    val reportText: @Composable (() -> Unit) = { Text("Denunciar") }

    val sendButtonContent: @Composable (RowScope.() -> Unit) = { Text("Enviar") }
}
