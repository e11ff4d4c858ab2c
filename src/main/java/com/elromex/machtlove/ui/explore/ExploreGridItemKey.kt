/*
 * Turns a per-creator key function into an index lookup over the given creator list; an index
 * outside the list throws.
 */
package com.elromex.machtlove.ui.explore

import com.elromex.machtlove.data.Creator

class ExploreGridItemKey(
    private val key: (Creator) -> Any,
    private val items: List<Creator>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
