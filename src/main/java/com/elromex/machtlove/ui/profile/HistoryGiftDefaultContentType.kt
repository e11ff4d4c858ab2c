package com.elromex.machtlove.ui.profile

// Default content type for gift history items: always null.
internal object HistoryGiftDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every gift item gets the same null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
