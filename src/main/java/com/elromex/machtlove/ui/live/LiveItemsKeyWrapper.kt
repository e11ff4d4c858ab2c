package com.elromex.machtlove.ui.live

/** Maps a list index to that item's key. */
class LiveItemsKeyWrapper<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Works for any T; the index must lie within items, or get throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
