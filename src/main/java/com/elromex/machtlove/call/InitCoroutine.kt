/*
 * Feeds every Realtime event to InitEventCollector until the flow completes or is cancelled.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Realtime

object InitCoroutine {
    suspend fun run() {
        Realtime.events.collect(InitEventCollector)
    }
}
