package com.elromex.machtlove.ui.profile

// Default content type for call history items: always null.
internal object HistoryCallDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Takes any item, so one instance serves items of any type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
