/*
 * Holds the immutable state of one live screen, combining the room's video track, viewers, chat,
 * cards, join banner and gift alert with the chosen beauty and style.
 */
package com.elromex.machtlove.ui.live

import com.elromex.machtlove.call.Beauty
import com.elromex.machtlove.call.LiveStyle
import com.elromex.machtlove.data.LiveCard
import io.livekit.android.room.track.VideoTrack

/**
 * With the defaults, the state has no live yet: a null liveId, no video and the NATURAL style.
 */
data class LiveUi(
    val liveId: Int? = null,
    val creatorId: Int = 0,
    val title: String = "",
    val video: VideoTrack? = null,
    val viewers: Int = 0,
    val chat: List<ChatLine> = emptyList(),
    val ended: Boolean = false,
    val error: String? = null,
    val cards: List<LiveCard> = emptyList(),
    val banner: JoinBanner? = null,
    val alert: GiftAlert? = null,                 // alerta de presente
    val beauty: Beauty = Beauty(),                // filtros de beleza ao vivo
    val style: LiveStyle = LiveStyle.NATURAL,     // perfil de estilo
    val giftCoins: Int = 0,
)
