package com.elromex.machtlove.ui.live

/** Maps a list index to that item's content type. */
class LiveItemsTypeWrapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Works for any T; the index must lie within items, or get throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
