/*
 * Draws one row of a ranking list inside a lazy list. The entry at the given index is shown with
 * its rank, avatar, name, username and points, and tapping the row passes that entry to onOpen.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elromex.machtlove.data.RankEntry
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.theme.gold

/**
 * Holds the ranking list and click handler so that invoke only needs a row index.
 */
private class RankingItemContent(
    private val items: List<RankEntry>,
    private val onOpen: (RankEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list access throws.
        val e = items[index]
        // The click lambda is remembered per onOpen and entry, so it is rebuilt only when either
        // changes. Any position of 3 or less, including zero or a negative value, gets the gold
        // tint.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(if (e.position <= 3) gold.copy(0.12f) else MaterialTheme.colorScheme.surface)
                .clickable(
                    onClick = remember(onOpen, e) { { onOpen(e) } },
                )
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Positions 1 to 3 show medal emoji; others, e.g. 7, show "7º". The fixed 36dp width
            // keeps avatars aligned across rows.
            Text(
                when (e.position) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "${e.position}\u00ba" },
                Modifier.width(36.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            Avatar(e.avatarUrl, e.displayName, 42.dp)
            Spacer(Modifier.width(10.dp))
            // The weight gives the name column whatever space the fixed-size rank, avatar, spacer
            // and points leave, so long names get ellipsized instead.
            Column(Modifier.weight(1f)) {
                Text(e.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("@${e.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("${e.points} pts", fontWeight = FontWeight.Bold)
        }
    }
}
