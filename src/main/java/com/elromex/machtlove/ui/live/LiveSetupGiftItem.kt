package com.elromex.machtlove.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.data.Gift
import com.elromex.machtlove.ui.theme.pink

/**
 * Draws the chip for items[index], so index must be within items. A gift counts as selected when
 * its id matches the id in newGift, even if it is a different Gift instance.
 */
@Composable
operator fun LiveSetupGiftItem.invoke(scope: LazyItemScope, index: Int) {
    val gift = this.items[index]
    // The badge is the emoji, a space, then the coin count. For example, coins 50 gives the emoji
    // followed by " 50".
    val giftBadge: String = gift.emoji + " " + gift.coins
    val fontWeight: FontWeight = FontWeight.SemiBold
    // The currently selected gift is drawn in white on pink.
    val textColor: Color = if (newGift.value?.id == gift.id) {
        Color.White
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // The 50 is a percent, so both ends of the chip are fully rounded.
    val clippedModifier: Modifier = Modifier.clip(RoundedCornerShape(50))
    val backgroundColor = if (newGift.value?.id == gift.id) {
        pink
    } else {
        MaterialTheme.colorScheme.surface
    }
    // Clicking stores this gift as the selection, which recolours every chip reading
    // newGift.
    val chipModifier: Modifier = clippedModifier.background(backgroundColor).clickable(
        onClick = remember(gift) {
            SelectGiftAction(
                gift, newGift
            )
        }
    )
    Text(
        text = giftBadge,
        modifier = chipModifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = textColor,
        fontWeight = fontWeight
    )
}

class LiveSetupGiftItem(val items: List<Gift>, val newGift: MutableState<Gift?>)
