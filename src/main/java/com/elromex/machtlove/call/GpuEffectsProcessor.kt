/*
 * Sits between camera capture and the video sink, and either sends on a GPU-filtered copy of each
 * frame or forwards the original untouched. onFrameCaptured decides whether to pass the frame
 * through, times process, and gives the sink the new frame or the original. Any throwable turns
 * effects off for the rest of this processor's life. process rotates the frame upright into reused
 * I420 arrays, may fetch face landmarks, picks a filter chain from the current beauty and style
 * values, wires it with relink, runs it, and copies the packed output into a WebRTC buffer. The
 * GPUPixel objects are created on the first processed frame, and until 30 frames have succeeded,
 * landmarks are withheld and only beautyF is linked.
 */
package com.elromex.machtlove.call

import android.util.Log
import com.pixpark.gpupixel.FaceDetector
import com.pixpark.gpupixel.GPUPixelFilter
import com.pixpark.gpupixel.GPUPixelSource
import com.pixpark.gpupixel.GPUPixelSinkRawData
import com.pixpark.gpupixel.GPUPixelSourceRawData
import io.livekit.android.room.track.video.NoDropVideoProcessor
import java.nio.ByteBuffer
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.YuvHelper

/**
 * Video processor that applies GPUPixel beauty filters and style effects to
 * camera frames. When effects are not needed, not ready, blocked or have
 * failed, the frame is passed on unchanged.
 */
class GpuEffectsProcessor : NoDropVideoProcessor() {

    /**
     * Volatile so values written on another thread are seen by the capture thread, which reads
     * each once per frame so one frame uses a single consistent pair.
     */
    @Volatile var beauty = Beauty()
    @Volatile var style: LiveStyle = LiveStyle.NATURAL

    private var sink: VideoSink? = null
    private var built = false
    /**
     * Latches true after any exception and is never reset here.
     */
    private var failed = false
    /**
     * Counts successful outputs, stopping at 30, which ends the warm-up.
     */
    private var goodFrames = 0
    /**
     * Counts detection passes up to 60, between the tryingFace(true) and tryingFace(false)
     * signals.
     */
    private var faceFrames = 0

    private lateinit var source: GPUPixelSourceRawData
    private lateinit var beautyF: GPUPixelFilter
    private lateinit var lipstick: GPUPixelFilter
    private lateinit var blusher: GPUPixelFilter
    private lateinit var reshape: GPUPixelFilter
    private lateinit var saturation: GPUPixelFilter
    private lateinit var contrast: GPUPixelFilter
    private lateinit var exposure: GPUPixelFilter
    private lateinit var balance: GPUPixelFilter
    /**
     * One style filter per LiveStyle, created on first use and included when relink clears sinks.
     */
    private val effects = HashMap<LiveStyle, GPUPixelFilter>()
    private lateinit var out: GPUPixelSinkRawData
    private lateinit var face: FaceDetector
    /**
     * Last chain wired, compared by list equality so an unchanged chain is not re-wired.
     */
    private var linked: List<GPUPixelFilter>? = null

    /**
     * Direct buffer reused across frames and reallocated only when a larger frame arrives. bytes
     * holds the same data on the heap for ProcessData and face detection.
     */
    private var rotated: ByteBuffer? = null
    private var bytes = ByteArray(0)
    private var rgba = ByteArray(0)
    private var lastMarks: FloatArray? = null
    private var frameNo = 0

    // Average per-frame cost, logged every 90 frames.
    private var spent = 0L
    private var count = 0

    override fun setSink(sink: VideoSink?) { this.sink = sink }
    override fun onCapturerStarted(success: Boolean) {}
    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame) {
        val sink = this.sink ?: return
        val b = beauty
        val st = style
        if (failed || !GpuEffects.ready || GpuEffects.blocked || (b.neutral && st == LiveStyle.NATURAL)) {
            sink.onFrame(frame)
            return
        }
        try {
            val t0 = System.nanoTime()
            val out = process(frame, b, st)
            spent += System.nanoTime() - t0
            count++
            if (count == 90) {
                Log.i("GpuEffects", "média ${spent / count / 1_000_000} ms/quadro ${frame.rotatedWidth}x${frame.rotatedHeight}")
                // Example: 900,000,000 ns over 90 frames logs 900e6 / 90 / 1e6 = 10 ms.
                spent = 0; count = 0
            }
            if (out != null) {
                sink.onFrame(out)
                // Only the frame built here is released; the captured frame's lifetime is left to
                // its caller.
                out.release()
            } else {
                sink.onFrame(frame)
            }
        } catch (error: Throwable) {
            // A failed effect must never break the call.
            failed = true
            Log.e("GpuEffects", "efeitos desligados", error)
            sink.onFrame(frame)
        }
    }

    /** Face landmarks in frame coordinates, or the last ones found. */
    private fun landmarks(w: Int, h: Int): FloatArray? {
        // Detection runs every third frame, reusing the last marks in between,
        // on a half-size copy of the frame.
        frameNo++
        if (frameNo % 3 == 0 || lastMarks == null) {
            // Sent only before the first detection pass.
            if (faceFrames == 0) GpuEffects.tryingFace(true)
            val hw = w / 2; val hh = h / 2
            // Reallocated only when the half size changes, e.g. 720x1280 needs 360*640*4 = 921,600
            // bytes.
            if (rgba.size != hw * hh * 4) rgba = ByteArray(hw * hh * 4)
            i420ToRgbaHalf(bytes, w, h, rgba)
            // A null or empty result keeps the previous marks.
            face.detect(rgba, hw, hh, hw * 4, 0, 1)?.takeIf { it.isNotEmpty() }?.let { raw ->
                // Pixel coordinates of the half-size copy are scaled back to the frame.
                val marks = raw.also { p -> if (p.max() > 1.5f) for (i in p.indices) p[i] *= 2f }
                if (lastMarks == null) Log.i("GpuEffects", "rosto encontrado: ${marks.size / 2} pontos")
                lastMarks = marks
            }
            // Once 60 passes are done the signal is cleared and the counter stops.
            if (faceFrames < 60) { faceFrames++; if (faceFrames == 60) GpuEffects.tryingFace(false) }
        }
        return lastMarks
    }

    /** Converts I420 to RGBA at half resolution, for face detection. */
    private fun i420ToRgbaHalf(src: ByteArray, w: Int, h: Int, dst: ByteArray) {
        val cw = (w + 1) / 2
        val uOff = w * h
        // Same packing as process: Y is w*h, then U and V are each cw * ceil(h/2). For 640x480,
        // uOff = 307,200 and vOff = 307,200 + 320*240 = 384,000.
        val vOff = uOff + cw * ((h + 1) / 2)
        var o = 0
        for (y in 0 until h / 2) {
            val ry = y * 2 * w; val cy = y * cw
            for (x in 0 until w / 2) {
                // Takes every second luma sample of every second row; chroma is already half
                // resolution, so it is read at (x, y) directly.
                val Y = (src[ry + x * 2].toInt() and 0xff) - 16
                val U = (src[uOff + cy + x].toInt() and 0xff) - 128
                val V = (src[vOff + cy + x].toInt() and 0xff) - 128
                // Integer BT.601 limited-range conversion with coefficients scaled by 256, where
                // +128 rounds. Y=235, U=V=128 gives c = 219*298+128 = 65,390, and 65,390 >> 8 =
                // 255, white.
                val c = Y * 298 + 128
                dst[o++] = ((c + V * 409) shr 8).coerceIn(0, 255).toByte()
                dst[o++] = ((c - U * 100 - V * 208) shr 8).coerceIn(0, 255).toByte()
                dst[o++] = ((c + U * 516) shr 8).coerceIn(0, 255).toByte()
                dst[o++] = 255.toByte()
            }
        }
    }

    /**
     * Creates the fixed filters once. If a Create throws, built stays false, and failed stops
     * later calls.
     */
    private fun build() {
        source = GPUPixelSourceRawData.Create()
        lipstick = GPUPixelFilter.Create("LipstickFilter")
        blusher = GPUPixelFilter.Create("BlusherFilter")
        beautyF = GPUPixelFilter.Create("BeautyFaceFilter")
        reshape = GPUPixelFilter.Create("FaceReshapeFilter")
        saturation = GPUPixelFilter.Create("SaturationFilter")
        contrast = GPUPixelFilter.Create("ContrastFilter")
        exposure = GPUPixelFilter.Create("ExposureFilter")
        balance = GPUPixelFilter.Create("WhiteBalanceFilter")
        out = GPUPixelSinkRawData.Create()
        face = FaceDetector.Create()
        built = true
    }

    /** Links source, chain and output in order. Re-wired only when the chain
     *  actually changes. */
    private fun relink(chain: List<GPUPixelFilter>) {
        if (linked == chain) return
        // Clears the source and every filter, cached style filters included, so no stale link
        // remains before the new chain is wired.
        source.RemoveAllSinks()
        val all = listOf(lipstick, blusher, beautyF, reshape, saturation, contrast, exposure, balance) + effects.values
        all.forEach { it.RemoveAllSinks() }
        var prev: GPUPixelSource = source
        for (filter in chain) { prev.AddSink(filter); prev = filter }
        // The output sink always ends the chain.
        prev.AddSink(out)
        linked = chain
    }

    private fun process(frame: VideoFrame, b: Beauty, st: LiveStyle): VideoFrame? {
        // trying(true) is cleared in process once goodFrames reaches 30.
        if (!built) { GpuEffects.trying(true); build() }
        // A null I420 conversion makes the caller forward the original frame.
        val source = frame.buffer.toI420() ?: return null
        val rotation = frame.rotation
        val w: Int; val h: Int
        // At 90 or 270 degrees, width and height swap after rotation.
        if (rotation % 180 == 0) { w = source.width; h = source.height } else { w = source.height; h = source.width }

        // For 720x1280: 921,600 + 2*360*640 = 1,382,400 bytes.
        val size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)
        var direct = rotated
        if (direct == null || direct.capacity() < size) {
            direct = ByteBuffer.allocateDirect(size); rotated = direct
        }
        // Resets position and limit before the rotate writes.
        direct.clear()
        YuvHelper.I420Rotate(
            source.dataY, source.strideY, source.dataU, source.strideU, source.dataV, source.strideV,
            direct, source.width, source.height, rotation,
        )
        // Released here because the rotated copy now holds its pixels.
        source.release()
        if (bytes.size != size) bytes = ByteArray(size)
        direct.position(0); direct.get(bytes, 0, size)

        var marks = if (b.needsFace) landmarks(w, h) else null
        // Detection still runs during warm-up, so lastMarks is ready, but the marks go unused.
        if (goodFrames < 30) marks = null

        // Order: lipstick, blusher, beauty, reshape, the four style adjustments, then the optional
        // style effect. Face filters join only with marks. An empty chain returns null and the
        // original frame goes out.
        val chain = buildList {
            if (marks != null && b.lips > 0) add(lipstick)
            if (marks != null && b.blush > 0) add(blusher)
            if (b.smooth > 0 || b.white > 0) add(beautyF)
            if (marks != null && (b.thin > 0 || b.eye > 0)) add(reshape)
            if (st != LiveStyle.NATURAL) { add(saturation); add(contrast); add(exposure); add(balance) }
            st.effect?.let { name -> add(effects.getOrPut(st) { GPUPixelFilter.Create(name) }) }
        }.ifEmpty { return null }

        // Until enough frames have come through, only the beauty filter is
        // linked, as a warm-up before the full chain.
        relink(if (goodFrames < 30) listOf(beautyF) else chain)
        // During warm-up, style filters still get their values although only beautyF is linked.
        if (b.smooth > 0 || b.white > 0) {
            beautyF.SetProperty("skin_smoothing", b.smooth)
            beautyF.SetProperty("whiteness", b.white)
        }
        if (marks != null) {
            if (b.thin > 0 || b.eye > 0) {
                reshape.SetProperty("face_landmark", marks)
                // Worked scale: thin = 1 gives 0.05, eye = 1 gives 0.2.
                reshape.SetProperty("thin_face", b.thin * 0.05f)
                reshape.SetProperty("big_eye", b.eye * 0.2f)
            }
            if (b.lips > 0) { lipstick.SetProperty("face_landmark", marks); lipstick.SetProperty("blend_level", b.lips) }
            if (b.blush > 0) { blusher.SetProperty("face_landmark", marks); blusher.SetProperty("blend_level", b.blush) }
        }
        if (st != LiveStyle.NATURAL) {
            saturation.SetProperty("saturation", st.saturation)
            contrast.SetProperty("contrast", st.contrast)
            exposure.SetProperty("exposure", st.exposure)
            balance.SetProperty("temperature", st.temperature)
        }

        // Output size and data are read right after this call, so the code relies on out holding
        // this frame's result once ProcessData returns.
        this.source.ProcessData(bytes, w, h, w, 0)
        val ow = out.GetWidth(); val oh = out.GetHeight()
        val jni = out.GetI420Buffer() ?: return null
        val hw = (ow + 1) / 2; val hh = (oh + 1) / 2
        val needed = ow * oh + 2 * hw * hh
        // Empty or short output returns null, so the original frame is sent.
        if (ow <= 0 || oh <= 0 || jni.size < needed) return null

        val i420 = JavaI420Buffer.allocate(ow, oh)
        // Packed offsets: Y at 0, U at ow*oh, V at ow*oh + hw*hh.
        copyPlane(jni, 0, ow, i420.dataY, i420.strideY, ow, oh)
        copyPlane(jni, ow * oh, hw, i420.dataU, i420.strideU, hw, hh)
        copyPlane(jni, ow * oh + hw * hh, hw, i420.dataV, i420.strideV, hw, hh)

        // Only a frame that reached this point counts toward the 30 warm-up frames.
        if (goodFrames < 30 && ++goodFrames == 30) GpuEffects.trying(false)
        // Rotation is 0 because the pixels are already upright; the capture timestamp is kept.
        return VideoFrame(i420, 0, frame.timestampNs)
    }

    /** GPUPixel hands back tightly packed planes; WebRTC's have their own stride. */
    private fun copyPlane(src: ByteArray, off: Int, srcStride: Int, dst: ByteBuffer, dstStride: Int, w: Int, h: Int) {
        // A duplicate, so moving its position leaves the plane buffer's own position unchanged.
        val buf = dst.duplicate()
        if (srcStride == dstStride) {
            // Equal strides allow one bulk copy.
            buf.position(0); buf.put(src, off, w * h); return
        }
        for (y in 0 until h) {
            // Each row starts at its destination stride offset, and the padding bytes are not
            // written.
            buf.position(y * dstStride)
            buf.put(src, off + y * srcStride, w)
        }
    }
}
