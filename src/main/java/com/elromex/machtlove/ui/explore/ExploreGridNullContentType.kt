package com.elromex.machtlove.ui.explore

// Gives no content type for any grid item.
object ExploreGridNullContentType : (Any?) -> Any? {
    /**
     * Null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
