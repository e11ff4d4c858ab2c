/*
 * Collects the room's event flow with ConnectEventCollector, suspending until the flow ends or is
 * cancelled.
 */
package com.elromex.machtlove.call

import io.livekit.android.room.Room

object ConnectCoroutine {
    suspend fun run(room: Room) {
        room.events.events.collect(ConnectEventCollector)
    }
}
