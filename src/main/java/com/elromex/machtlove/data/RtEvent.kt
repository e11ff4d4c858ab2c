package com.elromex.machtlove.data

import kotlinx.serialization.json.JsonObject

/** A realtime event: its type and JSON payload. */
data class RtEvent(val type: String, val data: JsonObject)
