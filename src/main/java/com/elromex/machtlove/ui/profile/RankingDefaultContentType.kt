package com.elromex.machtlove.ui.profile

// Default content type for ranking items: always null.
internal object RankingDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every input, whatever the ranking entry type is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
