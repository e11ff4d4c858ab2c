package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.Call

// Maps a list index to the key of the call at that position.
internal class HistoryCallKeyedItems(
    private val key: Function1<Call, Any?>,
    private val items: List<Call>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
