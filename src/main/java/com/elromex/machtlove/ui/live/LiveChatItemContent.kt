/*
 * Draws one chat line per index for a lazy list: the list calls invoke with an index, which reads
 * that ChatLine from the held list and renders it as a single styled Text.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.ui.theme.gold

/** Renders one chat line of the live screen as "name: text"; gift lines are shown in gold. */
class LiveChatItemContent(
    private val items: List<ChatLine>,
) {
    /**
     * The index must lie within items, because an out-of-range index makes the list read throw
     * IndexOutOfBoundsException.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // The clip comes before background, so the translucent black fill follows the 10.dp
        // rounded corners, and the padding comes after it, so the fill also covers the space
        // around the text.
        Text(
            "${line.name}: ${line.text}",
            color = if (line.gift) gold else Color.White,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
