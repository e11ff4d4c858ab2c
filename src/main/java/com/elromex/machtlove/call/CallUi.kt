/*
 * Immutable snapshot of one call screen's state: phase, peer identity, pricing and billing
 * counters, media toggles and LiveKit video tracks. The defaults describe an idle video call with
 * mic and camera on.
 */
package com.elromex.machtlove.call

import io.livekit.android.room.track.VideoTrack

/**
 * Nullable fields such as callId, coins, endReason and error stay null until known. seenGifts is a
 * set, so a repeated gift id is stored once.
 */
data class CallUi(
    val phase: Phase = Phase.Idle,
    val callId: Int? = null,
    val kind: String = "video",
    val price: Int = 0,
    val free: Boolean = false,
    val isCreator: Boolean = false,
    val peerId: Int = 0,
    val peerName: String = "",
    val peerAvatar: String? = null,
    val minutes: Int = 0,
    val startedAt: Long = 0,
    val coins: Int? = null,
    val lowBalance: Boolean = false,
    val endReason: String? = null,
    val error: String? = null,
    val micOn: Boolean = true,
    val camOn: Boolean = true,
    val remoteVideo: VideoTrack? = null,
    val localVideo: VideoTrack? = null,
    val peerConnected: Boolean = false,
    val lastGift: GiftFx? = null,
    val simVideoUrl: String? = null,
    val earnCoins: Int = 0,
    val giftCoins: Int = 0,
    val centsPerCoin: Int = 5,
    val fixedCents: Int = 0,
    val seenGifts: Set<Int> = emptySet(),
)
