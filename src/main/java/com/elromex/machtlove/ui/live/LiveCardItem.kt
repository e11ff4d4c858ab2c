/*
 * Draws one live card as a rounded, translucent black tile showing the gift's emoji and coin price
 * above the card's action text. For viewers, the whole tile is clickable, and a SendCardAction
 * built from scope, vm, the item, show and noCoins serves as its click handler. For the host, the
 * tile only displays. Being a LazyItemScope extension, it can only be called from inside a lazy
 * list item.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.data.LiveCard
import com.elromex.machtlove.ui.theme.gold

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.LiveCardItem(
    item: LiveCard,
    host: Boolean,
    scope: CoroutineScope,
    vm: LiveViewModel,
    show: (String) -> Unit,
    noCoins: MutableState<LiveCard?>,
) {
    // Clip comes before background so the black fill follows the rounded corners, and clickable
    // comes before padding so the padded edge is tappable too.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            // Only viewers can send a card; the host's cards are not clickable
            .then(if (!host) Modifier.clickable(onClick = SendCardAction(scope, vm, item, show, noCoins)) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The emoji and the coin count share one bold line, separated by a space.
        Text("${item.gift.emoji} ${item.gift.coins}", color = Color.White, fontWeight = FontWeight.Bold)
        // With maxLines = 1, a long action stays on one line and the excess is clipped.
        Text(item.action, style = MaterialTheme.typography.labelSmall, color = gold, maxLines = 1)
    }
}
