/*
 * Requests a random call of the given kind, sending it as a one-field JSON body.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.CallJoin
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun randomCall(kind: String): CallJoin =
    Api.service.randomCall(buildJsonObject { put("kind", kind) })
