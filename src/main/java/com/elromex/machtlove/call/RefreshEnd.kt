package com.elromex.machtlove.call

import com.elromex.machtlove.data.Api
import kotlinx.coroutines.delay

/** Re-reads the call after a short delay and finishes with its minutes and end reason. */
internal suspend fun refreshEnd(id: Int) {
    delay(800)
    val c = runCatching { Api.service.getCall(id) }.getOrNull()
    // A failed read finishes as client_dropped; a call not yet ended keeps running.
    if (c == null || c.status == "ended") {
        // Falls back to the minutes already shown when the server gives none.
        CallController.finish(c?.endReason ?: "client_dropped", c?.minutes ?: CallController._ui.value.minutes)
    }
}
