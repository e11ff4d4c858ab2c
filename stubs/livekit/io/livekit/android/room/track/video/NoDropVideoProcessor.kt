// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here.
package io.livekit.android.room.track.video

import livekit.org.webrtc.VideoProcessor

/** A video processor that gets every captured frame (the stand-in capturer drops none). */
abstract class NoDropVideoProcessor : VideoProcessor
