package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.GiftLog

// Maps a list index to the key of the gift log at that position.
internal class HistoryGiftKeyedItems(
    private val key: Function1<GiftLog, Any?>,
    private val items: List<GiftLog>,
) : Function1<Int, Any?> {
    /**
     * Keys come from key(items[index]); an index past the list end throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
