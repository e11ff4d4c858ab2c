// Stand-in for the WebRTC classes of the LiveKit Android SDK (io.livekit:livekit-android): the
// real SDK's native WebRTC library (lkjingle_peerconnection_so) does not load here.
package livekit.org.webrtc

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
