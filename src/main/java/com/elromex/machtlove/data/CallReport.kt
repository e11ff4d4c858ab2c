package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

// Отчёт по звонку. Суммы с суффиксом Cents — в центах.
@Serializable
data class CallReport(
    val callId: Int,
    val kind: String = "video",
    val free: Boolean = false,
    val clientName: String = "",
    val clientAvatarUrl: String? = null,
    val durationSeconds: Int = 0,
    val minutes: Int = 0,
    val pricePerMinute: Int = 0,
    val callCents: Int = 0,             // за время звонка
    val gifts: Int = 0,                 // число подарков
    val giftCoins: Int = 0,             // коины за подарки
    val giftCents: Int = 0,             // центы за подарки
    val giftEmojis: String = "",        // эмодзи подарков одной строкой
    val totalCents: Int = 0,
    val endReason: String? = null,
)
