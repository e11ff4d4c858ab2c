// Stand-in for the WebRTC classes of the LiveKit Android SDK (io.livekit:livekit-android): the
// real SDK's native WebRTC library (lkjingle_peerconnection_so) does not load here.
package livekit.org.webrtc

import java.nio.ByteBuffer

/** Planes in one direct buffer, each read through its own slice. */
class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    private val y: ByteBuffer,
    private val u: ByteBuffer,
    private val v: ByteBuffer,
) : VideoFrame.I420Buffer {
    override val dataY: ByteBuffer get() = y.slice()
    override val dataU: ByteBuffer get() = u.slice()
    override val dataV: ByteBuffer get() = v.slice()
    override val strideY: Int get() = width
    override val strideU: Int get() = (width + 1) / 2
    override val strideV: Int get() = (width + 1) / 2

    override fun toI420() = this

    /** The planes are JVM memory: nothing native to free. */
    override fun release() {}

    companion object {
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val luma = width * height
            val chroma = ((width + 1) / 2) * ((height + 1) / 2)
            val all = ByteBuffer.allocateDirect(luma + 2 * chroma)
            fun plane(off: Int, size: Int) = all.duplicate().apply { position(off); limit(off + size) }.slice()
            return JavaI420Buffer(width, height, plane(0, luma), plane(luma, chroma), plane(luma + chroma, chroma))
        }
    }
}
