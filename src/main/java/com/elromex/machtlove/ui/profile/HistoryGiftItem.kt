/*
 * Draws one lazy list item from a held list of gift logs.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elromex.machtlove.data.GiftLog

internal class HistoryGiftItem(
    private val items: List<GiftLog>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        GiftRow(items[index])
    }
}
