/*
 * Wraps a per-creator span function as a function of span scope and index, so the grid can size
 * each cell from the creator at that position.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.elromex.machtlove.data.Creator

class ExploreGridItemSpan(
    private val span: LazyGridItemSpanScope.(Creator) -> GridItemSpan,
    private val items: List<Creator>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span function is called with the scope as its receiver and the creator at this index as
     * its argument.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
