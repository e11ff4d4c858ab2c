/*
 * Covers rules behind the live screen. Effect settings survive a save and load, and an unknown
 * stored style falls back to NATURAL. GpuEffectsProcessor either passes frames through or runs the
 * GPUPixel filter chain, and rotates its output upright. LiveViewModel keeps only the last 100
 * chat lines and counts gifts only from server packets, not from a viewer's own data message. The
 * processor test inspects private fields by reflection, so renaming "blocked" or "linked" breaks
 * it.
 */
package com.elromex.machtlove.live

import com.elromex.machtlove.AppTest
import com.elromex.machtlove.Backend
import com.elromex.machtlove.Peer
import com.elromex.machtlove.call.Beauty
import com.elromex.machtlove.call.GpuEffects
import com.elromex.machtlove.call.GpuEffectsProcessor
import com.elromex.machtlove.call.LiveStyle
import com.elromex.machtlove.ui.live.EffectPrefs
import com.elromex.machtlove.ui.live.LiveViewModel
import com.pixpark.gpupixel.GPUPixelFilter
import io.livekit.android.LiveKit
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest : AppTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun effectsAreSavedAndLoadedAndAnUnknownStyleFallsBackToNatural() {
        // With nothing saved yet, load gives the default Beauty and NATURAL.
        assertEquals(Beauty() to LiveStyle.NATURAL, EffectPrefs.load(ctx))
        val b = Beauty(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f)
        EffectPrefs.save(ctx, b, LiveStyle.ESBOCO)
        assertEquals(b to LiveStyle.ESBOCO, EffectPrefs.load(ctx))
        // An unknown style name in the "efeitos" preferences falls back to NATURAL; the saved
        // beauty values stay.
        ctx.getSharedPreferences("efeitos", 0).edit().putString("style", "NEON").commit()
        assertEquals(b to LiveStyle.NATURAL, EffectPrefs.load(ctx))
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun processorPassesFramesThroughWhenNeutralOrBlockedAndRunsTheChainOnCameraFrames() {
        GpuEffects.init(ctx)
        val p = GpuEffectsProcessor()
        // The track feeds every captured frame through p at 64×48, 5 fps.
        val track = LiveKit.create(ctx).localParticipant.createVideoTrack("camera", LocalVideoTrackOptions(captureParams = VideoCaptureParameter(64, 48, 5)), p)
        val frames = CopyOnWriteArrayList<VideoFrame>()
        track.addRenderer { frames += it }
        // The 4×2 Y plane holds the bytes 0 to 7, row by row.
        val y = JavaI420Buffer.allocate(4, 2).also { b -> b.dataY.put(ByteArray(8) { it.toByte() }) }
        val f = VideoFrame(y, 90, 1)

        // All-zero beauty is neutral, so the very same frame object comes out.
        p.beauty = Beauty(0f, 0f); p.onFrameCaptured(f)
        assertSame(f, frames.last())
        val blocked = GpuEffects::class.java.getDeclaredField("blocked").apply { isAccessible = true }
        blocked.set(null, true)
        // With the private static blocked flag set, effects are skipped; finally clears it for
        // later tests.
        try { p.beauty = Beauty(); p.onFrameCaptured(f); assertSame(f, frames.last()) } finally { blocked.set(null, false) }
        // No filter chain has been linked yet.
        assertNull(p.javaClass.getDeclaredField("linked").apply { isAccessible = true }.get(p))

        // Effects on: frames from the stand-in camera go through the GPUPixel chain (warm-up: beauty only).
        p.style = LiveStyle.PB; frames.clear()
        track.startCapture()
        waitFor { frames.size >= 2 }
        // The pause lets frames already in flight reach the renderer before the chain is
        // inspected.
        track.stopCapture(); Thread.sleep(250)
        fun linked() = (p.javaClass.getDeclaredField("linked").apply { isAccessible = true }.get(p) as List<GPUPixelFilter>)
        // During warm-up only the beauty filter runs; the default Beauty() gives skin_smoothing
        // 0.6.
        assertEquals(listOf("BeautyFaceFilter"), linked().map { it.name })
        assertEquals(0.6f, linked()[0].properties["skin_smoothing"])
        // Each output frame gets a new buffer.
        assertNotSame(frames[0].buffer, frames[1].buffer)
        assertEquals(64 to 48, frames[0].buffer.width to frames[0].buffer.height)

        // After the warm-up the whole style chain runs; a rotated frame comes out upright.
        repeat(30) { p.onFrameCaptured(f) }
        assertEquals(listOf("BeautyFaceFilter", "SaturationFilter", "ContrastFilter", "ExposureFilter", "WhiteBalanceFilter"), linked().map { it.name })
        // Saturation 0 is the PB style's value.
        assertEquals(0f, linked()[1].properties["saturation"])
        val out = frames.last()
        assertEquals(listOf(2, 4, 0), listOf(out.buffer.width, out.buffer.height, out.rotation))
        val yOut = ByteArray(8).also { (out.buffer as JavaI420Buffer).dataY.get(it) }
        // Rotating rows [0 1 2 3] and [4 5 6 7] by 90° clockwise gives the rows [4 0], [5 1], [6
        // 2], [7 3].
        assertEquals(listOf(4, 0, 5, 1, 6, 2, 7, 3), yOut.map { it.toInt() })
    }

    @Test fun onlyServerPacketsCountAsGiftsAndTheChatKeepsTheLast100Lines() {
        signIn("carla")
        val vm = LiveViewModel(ctx)
        // Starts a live as carla, the account signed in above.
        vm.start(null, "Regras")
        waitFor { vm.ui.value.liveId != null && vm.room != null }
        val id = vm.ui.value.liveId!!
        val v = Peer.signUp("live_r1"); coins(v.id, 20)
        val room = RoomPeer(v.post("/lives/$id/join").jsonObject)
        waitFor { vm.ui.value.viewers == 1 }

        // A viewer's fake gift packet: it must change neither giftCoins nor the alert.
        room.send("gift", buildJsonObject {
            put("gift", buildJsonObject { put("emoji", "💍"); put("name", "Anel"); put("coins", 100) })
            put("from", buildJsonObject { put("displayName", "Falso") })
        })
        (1..105).forEach { room.chat("Live_r1", "l$it") }
        // Of 105 lines only the last 100 are kept, so "l6" comes first.
        waitFor { vm.ui.value.chat.lastOrNull()?.text == "l105" }
        vm.ui.value.let { s ->
            assertEquals(listOf(100, 0), listOf(s.chat.size, s.giftCoins))
            assertEquals("l6", s.chat.first().text)
            assertNull(s.alert)
        }

        // A real gift through the backend: gift 1 adds 5 coins and raises an alert from Live_r1.
        sendGift(v, id, giftId = 1)
        waitFor { vm.ui.value.giftCoins == 5 }
        assertEquals("Live_r1" to "Rosa", vm.ui.value.alert!!.let { it.from to it.gift })
        assertEquals(true, vm.ui.value.chat.last().gift)

        vm.leave()
        waitFor { vm.ui.value.ended }
        // Leaving ends the live on the backend too, which sets endedAt.
        assertEquals(true, synchronized(Backend.server.lock) { Backend.server.lives[id]!!.endedAt != null })
        room.close()
    }
}
