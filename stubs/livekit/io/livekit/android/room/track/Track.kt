// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here.
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE }
}

/** Hands its frames to the renderers added to it (only a local camera track has frames here). */
open class VideoTrack internal constructor(name: String) : Track(name) {
    private val renderers = CopyOnWriteArrayList<VideoSink>()

    fun addRenderer(renderer: VideoSink) { renderers.add(renderer) }
    fun removeRenderer(renderer: VideoSink) { renderers.remove(renderer) }

    internal fun deliver(frame: VideoFrame) = renderers.forEach { it.onFrame(frame) }
}

class TrackPublication internal constructor(val track: Track?) {
    var muted = false
        internal set
}

enum class DataPublishReliability { RELIABLE }
