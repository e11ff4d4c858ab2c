/*
 * Translates LiveKit room events into CallController state by copying and updating the shared _ui
 * flow. Only video tracks touch remoteVideo, and other tracks are ignored. A leaving participant
 * clears both the video and the connected flag. A disconnect calls refreshEnd only while the phase
 * is not yet Ended, so an already ended call is not ended twice.
 */
package com.elromex.machtlove.call

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Collects LiveKit room events: mirrors remote video and participant state into the UI
// and forwards "gift" data messages to the controller.
val ConnectEventCollector = FlowCollector<RoomEvent> { e ->
    when (e) {
        is RoomEvent.TrackSubscribed -> if (e.track is VideoTrack) CallController._ui.update {
            // A later subscribed video track replaces the earlier one, and unsubscribing any video
            // track clears it.
            it.copy(
                remoteVideo = e.track as VideoTrack
            )
        }

        is RoomEvent.TrackUnsubscribed -> if (e.track is VideoTrack) CallController._ui.update { it.copy(remoteVideo = null) }
        is RoomEvent.ParticipantConnected -> CallController._ui.update { it.copy(peerConnected = true) }
        is RoomEvent.ParticipantDisconnected -> CallController._ui.update { it.copy(remoteVideo = null, peerConnected = false) }
        is RoomEvent.DataReceived -> if (e.topic == "gift") CallController.onGiftData(String(e.data))

        is RoomEvent.Disconnected -> if (CallController._ui.value.phase != Phase.Ended) CallController.refreshEnd()
        else -> {}
    }
}
