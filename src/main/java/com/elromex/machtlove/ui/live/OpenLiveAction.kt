/*
 * A no-argument callback that passes the live's id to onOpen when invoked.
 */
package com.elromex.machtlove.ui.live

import com.elromex.machtlove.data.Live

class OpenLiveAction(
    private val onOpen: (Int) -> Unit,
    private val live: Live
) : () -> Unit {
    override fun invoke() {
        onOpen(live.id)
    }
}
