/*
 * Flips the microphone flag and applies it to the room's local participant, if any.
 */
package com.elromex.machtlove.call

import kotlinx.coroutines.flow.update

internal suspend fun toggleMic() {
    val next = !CallController._ui.value.micOn
    CallController.room?.localParticipant?.setMicrophoneEnabled(next)
    CallController._ui.update { it.copy(micOn = next) }
}
