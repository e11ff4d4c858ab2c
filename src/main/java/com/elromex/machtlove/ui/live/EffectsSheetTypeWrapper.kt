package com.elromex.machtlove.ui.live

import com.elromex.machtlove.call.LiveStyle

/** Maps an index of the effects sheet's style row to that style's content type. */
class EffectsSheetTypeWrapper(
    private val contentType: (LiveStyle) -> Any?,
    private val items: List<LiveStyle>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so the index must stay in bounds.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
