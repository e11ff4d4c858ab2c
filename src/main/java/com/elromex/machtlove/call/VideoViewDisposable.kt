/*
 * Ties a renderer to a Compose DisposableEffect so the track stops drawing into it once the effect
 * leaves composition.
 */
package com.elromex.machtlove.call

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

/** Removes the renderer from the track when disposed. */
class VideoViewDisposable(
    private val renderer: TextureViewRenderer?,
    private val track: VideoTrack,
) : DisposableEffectResult {
    /**
     * A null renderer leaves the track untouched.
     */
    override fun dispose() {
        renderer?.let { track.removeRenderer(it) }
    }
}
