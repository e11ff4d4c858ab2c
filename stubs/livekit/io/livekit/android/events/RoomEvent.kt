// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here.
package io.livekit.android.events

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

suspend fun <T> EventListenable<T>.collect(collector: FlowCollector<T>) { events.collect(collector) }

sealed class RoomEvent {
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    /** Never raised here: no media travels, so no track is subscribed. */
    class TrackSubscribed(val track: Track) : RoomEvent()
    /** Never raised here, like [TrackSubscribed]. */
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    /** [participant] is null for a packet the server sent. */
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent()
    /** The server closed the room's socket, or the connection was lost. */
    class Disconnected : RoomEvent()
}
