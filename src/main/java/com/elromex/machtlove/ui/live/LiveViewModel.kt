/*
 * Runs one live-stream session as either host or viewer: start fixes the role (a null liveId means
 * host), asks the API to start or join a live, and connect then opens a LiveKit room, listens to
 * its events and, for the host, publishes a filtered camera and the microphone. All screen state
 * sits in the single ui flow, which room events, data messages (chat, gift, system) and user
 * actions replace by copy. Gift cards go through the REST API, not the room. leave and onCleared
 * close the room, and for the host they also ask the API to end the live.
 */
package com.elromex.machtlove.ui.live

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elromex.machtlove.call.Beauty
import com.elromex.machtlove.call.GiftSound
import com.elromex.machtlove.call.GpuEffects
import com.elromex.machtlove.call.GpuEffectsProcessor
import com.elromex.machtlove.call.LiveStyle
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.LiveCard
import com.elromex.machtlove.data.LiveJoin
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoTrack
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LiveViewModel(app: Application) : AndroidViewModel(app) {

    val ui = MutableStateFlow(LiveUi())
    /**
     * Passed as the host camera track's videoProcessor, so setEffects changing its beauty and
     * style alters the running stream.
     */
    private val filters = GpuEffectsProcessor()

    var room: Room? = null
        private set
    private var host = false
    private var started = false

    fun start(liveId: Int?, title: String) {
        // The started guard means a second call does nothing, so the role and the room are set up
        // once per ViewModel.
        if (started) return; started = true; host = liveId == null
        if (host) {
            // Saved effects are restored before connect builds the camera track, so the processor
            // already holds them when capture begins.
            val (b, st) = EffectPrefs.load(getApplication())
            setEffects(b, st)
            viewModelScope.launch(Dispatchers.IO) { GpuEffects.init(getApplication()) }
        }
        viewModelScope.launch {
            // Failures from the API call and from connect both end in ended = true with a readable
            // error; liveId!! is reached only by a viewer, whose liveId is non-null.
            runCatching {
                if (host) Api.service.startLive(buildJsonObject { put("title", title) })
                else Api.service.joinLive(liveId!!)
            }.mapCatching { connect(it) }
             .onFailure { e -> ui.update { s -> s.copy(ended = true, error = e.friendly()) } }
        }
    }

    /**
     * Updates the processor, the ui state and the saved preferences together, so all three stay in
     * step.
     */
    fun setEffects(b: Beauty, st: LiveStyle) {
        filters.beauty = b; filters.style = st
        ui.update { it.copy(beauty = b, style = st) }
        EffectPrefs.save(getApplication(), b, st)
    }

    private suspend fun connect(j: LiveJoin) {
        val r = LiveKit.create(getApplication()).also { room = it }
        // If the live has no creatorId, the current user's id is used, and 0 if there is none.
        ui.update { it.copy(liveId = j.live.id, creatorId = j.live.creatorId ?: Store.me.value?.id ?: 0,
            title = j.live.title, cards = j.live.cards) }

        // The collector is launched before r.connect, so it is already running when the connection
        // starts producing events.
        viewModelScope.launch {
            r.events.collect { ev ->
                when (ev) {
                    is RoomEvent.TrackSubscribed -> if (ev.track is VideoTrack && !host) ui.update { it.copy(video = ev.track as VideoTrack) }
                    is RoomEvent.ParticipantConnected -> {
                        val who = ev.participant.name.orEmpty().ifBlank { "Alguém" }
                        ui.update { it.copy(viewers = viewers(r), banner = JoinBanner(who)) }
                    }
                    is RoomEvent.ParticipantDisconnected -> ui.update { it.copy(viewers = viewers(r)) }
                    // Gift and system messages are only accepted when published by the server (no participant)
                    is RoomEvent.DataReceived -> if (ev.participant == null || ev.topic == "chat") {
                        onData(ev.topic, String(ev.data, Charsets.UTF_8))
                    }
                    is RoomEvent.Disconnected -> ui.update { it.copy(ended = true) }
                    else -> {}
                }
            }
        }
        // Suspends until connected; an exception here reaches the onFailure in start.
        r.connect(j.livekitUrl, j.token)

        // Only the host publishes camera and microphone
        if (host) {
            // The camera is captured at 960x540, 24 fps, with each frame passing through filters.
            val track = r.localParticipant.createVideoTrack(
                name = "camera", options = LocalVideoTrackOptions(captureParams = VideoCaptureParameter(960, 540, 24)),
                videoProcessor = filters,
            )
            track.startCapture()
            r.localParticipant.publishVideoTrack(track)
            r.localParticipant.setMicrophoneEnabled(true)
            ui.update { it.copy(video = track) }
        }
        // Counts remote participants only: with a host and three viewers, the host sees 3 and each
        // viewer also sees 3 (the host plus two others).
        ui.update { it.copy(viewers = viewers(r)) }
    }

    private fun viewers(r: Room) = r.remoteParticipants.size

    // --- Dados em tempo real ---
    private fun onData(topic: String?, text: String) {
        // Text that is not valid JSON, or not an object, is dropped silently; unknown topics fall
        // through the when.
        val o = runCatching { Api.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when (topic) {
            "gift" -> onGift(o)
            "chat" -> addLine(ChatLine(o["name"]?.jsonPrimitive?.content.orEmpty(), o["text"]?.jsonPrimitive?.content.orEmpty()))
            "system" -> if (o["type"]?.jsonPrimitive?.content == "live_ended") ui.update { it.copy(ended = true) }
        }
    }

    private fun onGift(o: JsonObject) {
        val g = o["gift"]?.jsonObject ?: return
        val from = o["from"]?.jsonObject?.get("displayName")?.jsonPrimitive?.content.orEmpty()
        val emoji = g["emoji"]?.jsonPrimitive?.content ?: "🎁"
        val name = g["name"]?.jsonPrimitive?.content ?: ""
        // Only a string action is kept; a number or JSON null gives no request text.
        val action = o["action"]?.jsonPrimitive?.takeIf { it.isString }?.content

        // With no emoji, a gift named Rosa and no action, this yields "enviou 🎁 Rosa".
        val lineText = "enviou $emoji $name" + if (action != null) " · pediu: $action" else ""
        addLine(ChatLine(from, lineText, true))
        // Coins that are missing or not an integer count as 0, so giftCoins grows only by valid
        // amounts.
        val coins = g["coins"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        if (host) GiftSound.play()
        ui.update { it.copy(alert = GiftAlert(emoji, name, from, action), giftCoins = it.giftCoins + coins) }
    }

    // Keeps only the last 100 chat lines
    private fun addLine(l: ChatLine) {
        // A 101st line pushes out the oldest, so the list keeps arrival order.
        ui.update { it.copy(chat = (it.chat + l).takeLast(100)) }
    }

    fun send(text: String) {
        // Text is trimmed and cut to 200 characters; blank input sends nothing.
        val t = text.trim().take(200); if (t.isEmpty()) return
        val me = Store.me.value?.displayName ?: "Eu"
        viewModelScope.launch {
            val payload = buildJsonObject { put("name", me); put("text", t) }.toString().toByteArray()
            // The local line is added only after publishing succeeds; if room is still null, the
            // !! throws inside runCatching and nothing is shown.
            runCatching { room!!.localParticipant.publishData(payload, DataPublishReliability.RELIABLE, "chat") }
                .onSuccess { addLine(ChatLine(me, t)) }
        }
    }

    /**
     * Returns null on success, otherwise the failure. A fresh random requestId goes with each
     * call, and liveId falls back to 0.
     */
    suspend fun sendCard(c: LiveCard): Throwable? {
        val s = ui.value
        return runCatching {
            Api.service.sendGift(buildJsonObject {
                put("toUserId", s.creatorId); put("giftId", c.gift.id); put("requestId", UUID.randomUUID().toString())
                put("liveId", s.liveId ?: 0); put("cardId", c.id)
            })
        }.onSuccess { Store.coins = it.coins }.exceptionOrNull()
    }

    fun leave() {
        val id = ui.value.liveId
        viewModelScope.launch {
            // A failed endLive is ignored, so the room still disconnects and the screen is marked
            // ended.
            if (host && id != null) runCatching { Api.service.endLive(id) }
            room?.disconnect(); ui.update { it.copy(ended = true) }
        }
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so endLive is launched on GlobalScope to let
        // it run after the ViewModel is gone.
        if (host) ui.value.liveId?.let { id -> GlobalScope.launch { runCatching { Api.service.endLive(id) } } }
        room?.disconnect(); room?.release()
    }
}
