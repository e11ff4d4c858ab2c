// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here. The renderer is a plain dark surface:
// no video is drawn.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Color
import android.view.View
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : View(context), VideoSink {
    init { setBackgroundColor(Color.BLACK) }

    // With no video drawn there is nothing to scale or mirror.
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setMirror(mirror: Boolean) {}

    /** Frames are accepted and not drawn. */
    override fun onFrame(frame: VideoFrame) {}

    fun release() {}
}
