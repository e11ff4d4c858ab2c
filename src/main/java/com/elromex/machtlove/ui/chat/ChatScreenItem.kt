/*
 * Builds one row of a lazy chat list from an index into a fixed message list. It reads the
 * signed-in user from a Compose State, so the row recomposes when that user loads.
 */
package com.elromex.machtlove.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elromex.machtlove.data.Me
import com.elromex.machtlove.data.Message
import com.elromex.machtlove.ui.theme.pink

internal class ChatScreenItem(
    private val items: List<Message>,
    private val meState: State<Me?>,
) {

    /** Draws one message bubble; the user's own messages are aligned to the end. */
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws.
        val m = items[index]
        val me = meState.value
        // While the user is still null, every message counts as the partner's, so all rows stay
        // start-aligned until the user loads.
        val mine = me != null && m.fromId == me.id
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The bubble is capped at 300 dp wide and clipped before the background, so the fill
            // takes the rounded shape. The text is white on both backgrounds.
            Text(
                m.body,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) pink else MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
            )
        }
    }
}
