/*
 * Runs a join request, copies the call's id, price, free flag and creator into the shared call UI
 * state, then connects; a failed request ends the call with a readable error.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.CallJoin
import com.elromex.machtlove.data.friendly
import kotlinx.coroutines.flow.update

internal suspend fun start(req: suspend () -> CallJoin, peerId: Int, name: String) {
    runCatching {
        req()
    }.onSuccess { join ->
        // Without a peer id or name, fetch the creator's profile for a name and avatar.
        val c = if (peerId == 0 || name.isBlank())
            runCatching { Api.service.creator(join.call.creatorId) }.getOrNull()
        else null
        // Name and avatar keep their current values when no profile was fetched.
        CallController._ui.update {
            it.copy(
                callId = join.call.id, price = join.call.price, free = join.call.free, peerId = join.call.creatorId,
                peerName = c?.displayName ?: it.peerName, peerAvatar = c?.avatarUrl ?: it.peerAvatar,
            )
        }
        CallController.connect(join)
    }.onFailure { e ->
        CallController._ui.update { it.copy(phase = Phase.Ended, error = e.friendly()) }
    }
}
