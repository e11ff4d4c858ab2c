package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.RankEntry

// Maps a list index to the key of the ranking entry at that position.
internal class RankingKeyedItems(
    private val key: Function1<RankEntry, Any?>,
    private val items: List<RankEntry>,
) : Function1<Int, Any?> {
    /**
     * Looks up the entry at index and returns key(entry); an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
