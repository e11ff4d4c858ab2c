// Stand-in for the WebRTC classes of the LiveKit Android SDK (io.livekit:livekit-android): the
// real SDK's native WebRTC library (lkjingle_peerconnection_so) does not load here.
package livekit.org.webrtc

import java.nio.ByteBuffer

object YuvHelper {
    /** Rotates an I420 image clockwise by [rotationMode] (0, 90, 180, 270) into [dst], planes tightly packed. */
    fun I420Rotate(
        srcY: ByteBuffer, srcStrideY: Int, srcU: ByteBuffer, srcStrideU: Int, srcV: ByteBuffer, srcStrideV: Int,
        dst: ByteBuffer, srcWidth: Int, srcHeight: Int, rotationMode: Int,
    ) {
        val dw = if (rotationMode % 180 == 0) srcWidth else srcHeight
        val dh = if (rotationMode % 180 == 0) srcHeight else srcWidth
        val cw = (srcWidth + 1) / 2; val ch = (srcHeight + 1) / 2
        val dcw = (dw + 1) / 2; val dch = (dh + 1) / 2
        rotate(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, dw, rotationMode)
        rotate(srcU, srcStrideU, cw, ch, dst, dw * dh, dcw, rotationMode)
        rotate(srcV, srcStrideV, cw, ch, dst, dw * dh + dcw * dch, dcw, rotationMode)
    }

    private fun rotate(src: ByteBuffer, stride: Int, w: Int, h: Int, dst: ByteBuffer, off: Int, dstStride: Int, mode: Int) {
        for (y in 0 until h) for (x in 0 until w) {
            val i = when (mode) {
                90 -> x * dstStride + (h - 1 - y)
                180 -> (h - 1 - y) * dstStride + (w - 1 - x)
                270 -> (w - 1 - x) * dstStride + y
                else -> y * dstStride + x
            }
            dst.put(off + i, src.get(y * stride + x))
        }
    }
}
