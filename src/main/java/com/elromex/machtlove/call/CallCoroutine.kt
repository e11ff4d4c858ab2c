/*
 * Starts an outgoing call by posting a JSON body with creatorId and kind, and returns the CallJoin
 * reply. Exceptions from the request propagate to the caller.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.CallJoin
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object CallCoroutine {
    suspend fun run(creatorId: Int, kind: String): CallJoin {
        return Api.service.call(buildJsonObject {
            put("creatorId", creatorId); put(
            "kind",
            kind
        )
        })
    }
}
