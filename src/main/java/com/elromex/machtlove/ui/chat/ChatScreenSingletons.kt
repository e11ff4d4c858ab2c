/*
 * Stores reusable composable lambdas for chat: three lazy-list item texts (empty, loading,
 * heading) and three receiver-less slots for the input placeholder and icons, each a reassignable
 * field.
 */
package com.elromex.machtlove.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.ui.theme.pink

internal object ChatScreenSingletons {
    /**
     * Muted onSurfaceVariant color with 16dp padding, shown as a list item.
     */
    @JvmField
    var noConversationsHint: @Composable LazyItemScope.() -> Unit = {
        Text("Nenhuma conversa ainda. Abra um perfil e mande uma mensagem — é grátis.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
    }
    /**
     * Same 16dp padding as the empty hint, but default text color.
     */
    @JvmField
    var loadingHint: @Composable LazyItemScope.() -> Unit = {
        Text("Carregando…", modifier = Modifier.padding(16.dp))
    }
    /**
     * Bold titleLarge heading, also emitted as a lazy list item.
     */
    @JvmField
    var conversationsTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Mensagens", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
    }
    /**
     * Has no receiver, so it fits any plain composable slot.
     */
    @JvmField
    var messagePlaceholder: @Composable () -> Unit = {
        Text("Mensagem")
    }
    /**
     * Tinted with the theme's pink; contentDescription gives screen readers a label.
     */
    @JvmField
    var sendIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = pink)
    }
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    @JvmField
    var backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
    }
}
