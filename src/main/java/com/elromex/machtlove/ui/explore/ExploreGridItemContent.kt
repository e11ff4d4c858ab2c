/*
 * Draws one grid cell by looking up the creator at the given index and showing its card.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.elromex.machtlove.data.Creator

@Composable
fun LazyGridItemScope.ExploreGridItemContent(
    creators: List<Creator>,
    onCreator: (Int) -> Unit,
    index: Int
) {
    val creator = creators[index]
    // The click passes the creator's id to onCreator, not the grid index.
    CreatorCard(c = creator) { onCreator(creator.id) }
}
