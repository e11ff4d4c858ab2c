/*
 * Runs one call at a time through its phases and keeps all screen state in one CallUi flow that
 * the UI observes. Outgoing calls enter through call or random, which both pass through start.
 * Incoming calls arrive from onEvent as an incoming_call payload and wait for accept or hangup.
 * connect builds the LiveKit room, and socket events that carry the current callId then move the
 * phase, minute, coin and gift figures forward. finish moves the state to Ended and releases the
 * room, ringing and notification; init must run first because ring and connect read the context it
 * stores.
 */
package com.elromex.machtlove.call

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.CallJoin
import com.elromex.machtlove.data.Store
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Orquestra a ligação: sinalização via API, eventos do socket, conexão no
 * LiveKit e contagem de minutos.
 *
 * Mantém um [Room] LiveKit (vídeo/áudio).
 */
object CallController {
  /**
   * SupervisorJob stops one failing coroutine from cancelling the others, and Dispatchers.Main
   * runs everything launched here on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Set by init; ring or connect before init throws UninitializedPropertyAccessException.
   */
  private lateinit var app: Context

  /**
   * Assigned in connect and set back to null in finish; outside code can only read it.
   */
  var room: Room? = null
    private set

  /**
   * Internal and writable inside the module, while ui gives everyone else a read-only view of the
   * same state.
   */
  internal val _ui = MutableStateFlow(CallUi())
  val ui: StateFlow<CallUi> = _ui
  /**
   * Holds the job that connect launches for the current room, so finish can cancel it before
   * disconnecting.
   */
  private var roomJob: Job? = null

  /**
   * Kept so that ring(false) stops the same Ringtone instance that ring(true) started.
   */
  private var ringtone: Ringtone? = null

  fun init(ctx: Context) {
    app = ctx.applicationContext
    // These two launches run concurrently, and neither waits for the other.
    scope.launch { Store.refreshMe() }
    scope.launch { InitCoroutine.run() }
  }

  // ── Iniciar ───────────────────────────────────────────────────────────

  fun call(creatorId: Int, kind: String, name: String, avatar: String?) = start(kind, creatorId, name, avatar) {
    CallCoroutine.run(creatorId, kind)
  }

  /**
   * A random call starts with peer id 0 and a placeholder name; a later call_sim event can replace
   * them with the creator's data.
   */
  fun random(kind: String) = start(kind, 0, "Procurando alguém…", null) { randomCall(kind) }

  private fun start(kind: String, peerId: Int, name: String, avatar: String?, join: suspend () -> CallJoin) {
    val s = _ui.value
    // A new call starts only from Idle or Ended, so repeated taps during Calling, Incoming or
    // Active are ignored.
    if (s.phase != Phase.Idle && s.phase != Phase.Ended) return
    // Builds a fresh CallUi rather than copying the old one, so the minutes, gifts and error of an
    // ended call are dropped; the camera starts on only for "video".
    _ui.value = CallUi(
      phase = Phase.Calling, kind = kind, peerId = peerId, peerName = name, peerAvatar = avatar,
      camOn = kind == "video",
    )
    // These arguments match the suspend overload of start, not this five-parameter function, so
    // this is not recursion.
    scope.launch { start(join, peerId, name) }
  }

  // ── Toque / aceitar / recusar ─────────────────────────────────────────

  private fun onIncoming(d: JsonObject) {
    // A payload that lacks call, client or a required field throws here through !! or .int.
    val call = d["call"]!!.jsonObject
    val from = d["client"]!!.jsonObject
    // An incoming call that arrives while another call is in progress is dropped without ringing.
    if (_ui.value.phase != Phase.Idle && _ui.value.phase != Phase.Ended) return
    // free is true only when the content is exactly "true". avatarUrl is kept only if it is a JSON
    // string, so a JSON null becomes null. isCreator is set true, which makes onGift play the gift
    // sound on this side.
    _ui.value = CallUi(
      phase = Phase.Incoming,
      callId = call["id"]!!.jsonPrimitive.int,
      kind = call["kind"]!!.jsonPrimitive.content,
      price = call["price"]!!.jsonPrimitive.int,
      free = call["free"]?.jsonPrimitive?.content == "true",
      isCreator = true,
      peerId = from["id"]!!.jsonPrimitive.int,
      peerName = from["displayName"]!!.jsonPrimitive.content,
      peerAvatar = from["avatarUrl"]?.jsonPrimitive?.takeIf { it.isString }?.content,
      camOn = call["kind"]!!.jsonPrimitive.content == "video",
    )
    ring(true)
    Notifier.incomingCall(_ui.value.peerName, _ui.value.kind)
  }

  /**
   * Returns early when there is no callId; ringing and the notification stop before the phase
   * becomes Connecting.
   */
  fun accept() {
    val id = _ui.value.callId ?: return
    ring(false)
    Notifier.cancelCall()
    _ui.update { it.copy(phase = Phase.Connecting) }
    scope.launch { AcceptCoroutine.run(id) }
  }

  fun hangup() {
    // Unlike accept, this does not return on a null callId; it passes null on to HangupCoroutine.
    val id = _ui.value.callId
    ring(false)
    Notifier.cancelCall()
    scope.launch { HangupCoroutine.run(id) }
  }

  /**
   * Resets to a fresh CallUi only from Ended; in any other phase it has no effect.
   */
  fun dismiss() { if (_ui.value.phase == Phase.Ended) _ui.value = CallUi() }

  // ── LiveKit ───────────────────────────────────────────────────────────

  internal suspend fun connect(j: CallJoin) {
    val r = LiveKit.create(app, RoomOptions(adaptiveStream = true, dynacast = true))
    // The room and its job are stored before connecting, so finish can still tear them down if
    // connect fails.
    room = r
    roomJob = scope.launch { ConnectCoroutine.run(r) }

    // On failure this sets an error message, calls hangup and returns, which skips the mic and
    // camera setup.
    runCatching { r.connect(url = j.livekitUrl, token = j.token) }
      .onFailure { _ui.update { s -> s.copy(error = "Falha ao conectar. Verifique sua internet.") }; hangup(); return }

    runCatching { r.localParticipant.setMicrophoneEnabled(true) }
      .onFailure { _ui.update { s -> s.copy(micOn = false) } }   // mic negado: liga de ouvinte
    if (_ui.value.kind == "video") {
      // Camera only for video calls: on success the local camera track goes into localVideo, and
      // on failure camOn turns off.
      runCatching { r.localParticipant.setCameraEnabled(true) }
        .onSuccess { _ui.update { s -> s.copy(localVideo = r.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack) } }
        .onFailure { _ui.update { s -> s.copy(camOn = false) } }
    }
    // Covers the case where the peer was already in the room before this side joined.
    if (r.remoteParticipants.isNotEmpty()) _ui.update { it.copy(peerConnected = true) }
  }

  fun toggleMic() = scope.launch {
    room ?: return@launch
    // The full name calls the top-level toggleMic; an unqualified call would resolve to this
    // member. runCatching discards any error, and with no room nothing happens.
    runCatching { com.elromex.machtlove.call.toggleMic() }
  }
  fun toggleCam() = scope.launch {
    room ?: return@launch
    runCatching { com.elromex.machtlove.call.toggleCam() }
  }
  fun flipCamera() {
    val track = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
    // BACK switches to FRONT, and every other position switches to BACK; without a local camera
    // track the method returns.
    track.switchCamera(position = if (track.options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK)
  }

  // ── Socket ────────────────────────────────────────────────────────────

  internal fun onEvent(type: String, d: JsonObject) {
    // intOrNull gives null when callId is missing or not numeric, which excludes the event from
    // the callId branch below.
    val ev = d["callId"]?.jsonPrimitive?.intOrNull
    if (type == "incoming_call") { onIncoming(d); return }
    // Socket gifts are shown only while the call is Active, whatever callId they carry.
    if (type == "gift") { if (_ui.value.phase == Phase.Active) onGift(d); return }
    // Events for another call id, or with no callId, are ignored here.
    if (ev != null && ev == _ui.value.callId) {
      when (type) {
        "call_accepted" -> _ui.update { it.copy(phase = Phase.Connecting) }
        "call_started"  -> { ring(false); _ui.update { it.copy(phase = Phase.Active, startedAt = System.currentTimeMillis()) } }
        "call_minute"   -> _ui.update { it.copy(earnCoins = d["coins"]?.jsonPrimitive?.intOrNull ?: it.earnCoins, centsPerCoin = d["centsPerCoin"]?.jsonPrimitive?.intOrNull ?: it.centsPerCoin, fixedCents = d["fixedCents"]?.jsonPrimitive?.intOrNull ?: it.fixedCents) }
        "call_charged"  -> {
          // Coins reach Store only when present, but the ui coins field becomes null when the
          // event omits it, while minutes keeps its old value.
          d["coins"]?.jsonPrimitive?.intOrNull?.let { Store.setCoins(it) }
          _ui.update { it.copy(minutes = d["minutes"]?.jsonPrimitive?.intOrNull ?: it.minutes, coins = d["coins"]?.jsonPrimitive?.intOrNull) }
        }
        "low_balance"   -> _ui.update { it.copy(lowBalance = true) }
        "call_sim"      -> {
          // The creator's id, name and avatar fall back to the current values when the creator
          // object or one of its fields is missing; simVideoUrl is overwritten even when absent.
          val c = d["creator"]?.jsonObject
          _ui.update { it.copy(
            peerConnected = true, simVideoUrl = d["videoUrl"]?.jsonPrimitive?.content, price = d["price"]?.jsonPrimitive?.intOrNull ?: it.price,
            peerId = c?.get("id")?.jsonPrimitive?.intOrNull ?: it.peerId,
            peerName = c?.get("displayName")?.jsonPrimitive?.content ?: it.peerName,
            peerAvatar = c?.get("avatarUrl")?.jsonPrimitive?.takeIf { p -> p.isString }?.content ?: it.peerAvatar,
          ) }
        }
        "call_ended"    -> { finish(d["reason"]?.jsonPrimitive?.content, d["minutes"]?.jsonPrimitive?.intOrNull ?: _ui.value.minutes); scope.launch { OnEventCoroutine.run() } }
      }
    }
  }

  // ── Presentes em chamada ──────────────────────────────────────────────

  internal fun onGiftData(text: String) { runCatching { onGift(Api.json.parseToJsonElement(text).jsonObject) } }
  private fun onGift(d: JsonObject) {
    // A payload without a gift object is ignored.
    val g = d["gift"]?.jsonObject ?: return
    val from = d["from"]?.jsonObject?.get("displayName")?.jsonPrimitive?.content.orEmpty()
    val gid = d["id"]?.jsonPrimitive?.intOrNull
    // A gift whose id is already in seenGifts, say 42 arriving a second time, leaves the state
    // unchanged; gifts without an id are never deduplicated.
    _ui.update {
      if (gid != null && gid in it.seenGifts) { it }
      else {
        if (it.isCreator) GiftSound.play()
        // giftCoins adds the gift's coins, or 0 when they are missing, so a total of 10 plus a
        // gift of 5 gives 15.
        it.copy(
          lastGift = GiftFx(g["emoji"]!!.jsonPrimitive.content, g["name"]!!.jsonPrimitive.content, from),
          giftCoins = it.giftCoins + (g["coins"]?.jsonPrimitive?.intOrNull ?: 0),
          seenGifts = if (gid != null) it.seenGifts + gid else it.seenGifts,
        )
      }
    }
  }
  /** Exibe na hora o presente enviado pelo próprio usuário. */
  fun showOwnGift(emoji: String, name: String) = _ui.update {
    // Only lastGift changes here; giftCoins and seenGifts stay as they are.
    it.copy(lastGift = GiftFx(emoji, name, "Você"))
  }

  internal fun refreshEnd() {
    val id = _ui.value.callId
    // With no callId the call ends locally as connect_failed with 0 minutes; otherwise the suspend
    // refreshEnd(id) overload runs.
    if (id == null) finish("connect_failed", 0)
    else scope.launch { refreshEnd(id) }
  }

  // ── internos ──────────────────────────────────────────────────────────

  internal fun finish(reason: String?, minutes: Int) {
    // Makes repeated calls harmless: a second call_ended or refreshEnd after Ended does nothing.
    if (_ui.value.phase == Phase.Ended) return
    ring(false); Notifier.cancelCall()
    // localVideo is cleared in the same update that sets Ended, before the room is disconnected
    // and released.
    _ui.update { it.copy(phase = Phase.Ended, minutes = minutes, endReason = reason, localVideo = null) }
    // Order: cancel the room job, then disconnect, release and clear the room.
    roomJob?.cancel()
    room?.disconnect(); room?.release(); room = null
    scope.launch { FinishCoroutine.run() }
  }

  private fun ring(on: Boolean) {
    // The vibrator is looked up on each call, through VibratorManager from API 31 onward.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    else @Suppress("DEPRECATION") (app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    if (on) {
      // getRingtone can return null; the ?. calls then skip the sound, but vibration still starts.
      val rt = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      rt?.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
      // Looping is set only on API 28 and above; earlier versions play the ringtone once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) rt?.isLooping = true
      rt?.play(); ringtone = rt
      // The waveform is 0 ms delay, 800 ms on and 800 ms off, and repeat index 0 loops it until
      // cancel.
      vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
    } else { ringtone?.stop(); ringtone = null; vibrator.cancel() }
  }
}
