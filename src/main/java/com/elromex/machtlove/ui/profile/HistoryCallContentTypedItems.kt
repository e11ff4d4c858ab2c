package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.Call

// Maps a list index to the content type of the call at that position.
internal class HistoryCallContentTypedItems(
    private val contentType: Function1<Call, Any?>,
    private val items: List<Call>,
) : Function1<Int, Any?> {
    /**
     * Passes through whatever contentType returns, null included; the index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
