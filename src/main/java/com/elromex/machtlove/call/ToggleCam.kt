/*
 * Flips the camera flag, switches the room's local camera to match, and stores its published video
 * track in UI state, or null when turned off.
 */
package com.elromex.machtlove.call

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.update

internal suspend fun toggleCam() {
    val next = !CallController._ui.value.camOn
    CallController.room?.localParticipant?.setCameraEnabled(next)
    val track = if (next) CallController.room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack else null
    CallController._ui.update { it.copy(camOn = next, localVideo = track) }
}
