// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here.
package io.livekit.android.room.participant

open class Participant internal constructor(identity: String?, name: String?) {
    var identity: String? = identity
        internal set
    var name: String? = name
        internal set
}

class RemoteParticipant internal constructor(identity: String, name: String?) : Participant(identity, name)
