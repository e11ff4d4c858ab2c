package com.elromex.machtlove.ui.live

import com.elromex.machtlove.call.LiveStyle

/** Maps an index of the effects sheet's style row to that style's key. */
class EffectsSheetKeyWrapper(
    private val key: (LiveStyle) -> Any?,
    private val items: List<LiveStyle>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
