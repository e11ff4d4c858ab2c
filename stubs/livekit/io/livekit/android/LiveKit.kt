// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real SDK loads here, but
// LiveKit.create fails on its native WebRTC library (no lkjingle_peerconnection_so).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

object LiveKit {
    /** A room that joins the stand-in backend's room service on [Room.connect]. */
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room()
}
