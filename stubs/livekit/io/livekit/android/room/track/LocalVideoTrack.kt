// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here. The camera is a stand-in capturer: while
// capturing it makes a solid grey I420 frame at the requested size five times a second, on its own
// thread, and hands it to the video processor (or straight to the renderers).
package io.livekit.android.room.track

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val position: CameraPosition = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

class LocalVideoTrack internal constructor(
    name: String,
    options: LocalVideoTrackOptions,
    private val processor: VideoProcessor?,
) : VideoTrack(name) {
    var options = options
        private set
    private var capturer: ScheduledExecutorService? = null

    // The processor's output goes to this track's renderers.
    init { processor?.setSink(VideoSink { deliver(it) }) }

    fun startCapture() {
        if (capturer != null) return
        val p = options.captureParams
        val buffer = JavaI420Buffer.allocate(p.width, p.height)
        for (plane in listOf(buffer.dataY, buffer.dataU, buffer.dataV)) plane.put(ByteArray(plane.capacity()) { 128.toByte() })
        capturer = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera").apply { isDaemon = true } }.also {
            it.execute { processor?.onCapturerStarted(true) }
            it.scheduleAtFixedRate({
                val frame = VideoFrame(buffer, 0, System.nanoTime())
                if (processor != null) processor.onFrameCaptured(frame) else deliver(frame)
            }, 0, 200, TimeUnit.MILLISECONDS)
        }
    }

    fun stopCapture() {
        val c = capturer ?: return
        capturer = null
        // Runs after any frame in progress; shutdown() drops the periodic frames still to come.
        c.execute { processor?.onCapturerStopped() }
        c.shutdown()
    }

    fun switchCamera(position: CameraPosition) { options = options.copy(position = position) }
}
