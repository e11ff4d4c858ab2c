/*
 * Draws one lazy list item from a held list of calls.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elromex.machtlove.data.Call

internal class HistoryCallItem(
    private val items: List<Call>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        CallRow(items[index])
    }
}
