package com.elromex.machtlove.call

import com.elromex.machtlove.data.RtEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each realtime event's type and data unchanged to CallController.onEvent.
 */
val InitEventCollector = FlowCollector<RtEvent> { CallController.onEvent(it.type, it.data) }
