// Stand-in for the WebRTC classes of the LiveKit Android SDK (io.livekit:livekit-android): the
// real SDK's native WebRTC library (lkjingle_peerconnection_so) does not load here.
package livekit.org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    val rotatedWidth: Int get() = if (rotation % 180 == 0) buffer.width else buffer.height
    val rotatedHeight: Int get() = if (rotation % 180 == 0) buffer.height else buffer.width

    fun release() = buffer.release()

    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface VideoProcessor {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
    fun setSink(sink: VideoSink?)
}
