package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.RankEntry

// Maps a list index to the content type of the ranking entry at that position.
internal class RankingContentTypedItems(
    private val contentType: Function1<RankEntry, Any?>,
    private val items: List<RankEntry>,
) : Function1<Int, Any?> {
    /**
     * The index must be valid for items; contentType may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
