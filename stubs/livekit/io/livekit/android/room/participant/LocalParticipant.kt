// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK's native WebRTC
// library (lkjingle_peerconnection_so) does not load here. Publications keep their state; the
// camera is a stand-in capturer and no audio or video leaves the device.
package io.livekit.android.room.participant

import android.util.Base64
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.VideoProcessor

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null) {
    private val publications = ConcurrentHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    /** No audio travels: the microphone's publication has no track and only keeps its state. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        val pub = publications[Track.Source.MICROPHONE]
        if (pub == null) { if (enabled) publications[Track.Source.MICROPHONE] = TrackPublication(null); return }
        pub.muted = !enabled
    }

    /** The first enable publishes a capturing camera track; later calls start or stop its capture. */
    suspend fun setCameraEnabled(enabled: Boolean) {
        val pub = publications[Track.Source.CAMERA]
        if (pub == null) { if (enabled) publishVideoTrack(createVideoTrack("camera").also { it.startCapture() }); return }
        val track = pub.track as LocalVideoTrack
        if (enabled) track.startCapture() else track.stopCapture()
        pub.muted = !enabled
    }

    fun createVideoTrack(
        name: String = "",
        options: LocalVideoTrackOptions = LocalVideoTrackOptions(),
        videoProcessor: VideoProcessor? = null,
    ) = LocalVideoTrack(name, options, videoProcessor)

    suspend fun publishVideoTrack(track: LocalVideoTrack) {
        publications[Track.Source.CAMERA] = TrackPublication(track)
    }

    /** Sends the packet through the room service, which relays it to the other members. */
    suspend fun publishData(data: ByteArray, reliability: DataPublishReliability = DataPublishReliability.RELIABLE, topic: String? = null) {
        room.send(buildJsonObject {
            put("type", "data"); put("topic", topic); put("payload", Base64.encodeToString(data, Base64.NO_WRAP))
        }.toString())
    }

    internal fun unpublishAll() {
        (publications[Track.Source.CAMERA]?.track as? LocalVideoTrack)?.stopCapture()
        publications.clear()
    }
}
