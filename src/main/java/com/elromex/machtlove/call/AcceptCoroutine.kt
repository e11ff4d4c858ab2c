/*
 * Accepts an incoming call by id through the API, then hands the reply to CallController.connect
 * on success or marks the UI phase Ended with a friendly error on failure.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.friendly
import kotlinx.coroutines.flow.update

object AcceptCoroutine {
    suspend fun run(id: Int) {
        runCatching { Api.service.accept(id) }.onSuccess { CallController.connect(it) }
            .onFailure { e ->
                CallController._ui.update {
                    it.copy(
                        phase = Phase.Ended,
                        error = e.friendly()
                    )
                }
            }
    }
}
