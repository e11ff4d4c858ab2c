/*
 * Ends the call. With an id, it asks the API to hang up and finishes with the server's reason and
 * minutes. Request failures are swallowed.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Api

object HangupCoroutine {
    suspend fun run(id: Int?) {
        if (id != null) runCatching { Api.service.hangup(id) }.onSuccess {
            CallController.finish(
                it.endReason, it.minutes
            )
        }
        // Covers a null id or a failed request while the phase is still not Ended, with the reason
        // defaulting to "canceled".
        if (CallController._ui.value.phase != Phase.Ended) CallController.finish(
            CallController._ui.value.endReason ?: "canceled", CallController._ui.value.minutes
        )
    }
}
