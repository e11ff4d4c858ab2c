/*
 * Keeps fixed Compose slot contents for the explore screen as object-level lambdas, so each is
 * built once and reused across recompositions. The LazyGridItemScope hints can be passed straight
 * to a lazy grid's item builder, and the RowScope entries suit row-based slots such as button
 * content.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ExploreScreenComposableSingletons {
    val loadingHint: @Composable (LazyGridItemScope.() -> Unit) = { Hint("Carregando…") }

    val offlineHint: @Composable (LazyGridItemScope.() -> Unit) = { Hint("Sem conexão. Puxe para tentar de novo.") }

    val sortIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.Sort, "Ordenar") }

    /**
     * Icon and label both set white explicitly, which overrides the content color the enclosing
     * slot would supply, and 6.dp separates them.
     */
    val voiceCallButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Call, null, tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text("Voz", color = Color.White)
    }

    val videoCallButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Videocam, null, tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text("Vídeo", color = Color.White)
    }
}
