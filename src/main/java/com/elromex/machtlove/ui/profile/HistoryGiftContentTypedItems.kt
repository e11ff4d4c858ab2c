package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.GiftLog

// Maps a list index to the content type of the gift log at that position.
internal class HistoryGiftContentTypedItems(
    private val contentType: Function1<GiftLog, Any?>,
    private val items: List<GiftLog>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
