/*
 * Runs Store.refreshMe once and suspends until it returns.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Store

object FinishCoroutine {
    suspend fun run() {
        Store.refreshMe()
    }
}
