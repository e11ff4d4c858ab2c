/*
 * Suspends on a single Store.refreshMe call, with the same body as FinishCoroutine.
 */
package com.elromex.machtlove.call

import com.elromex.machtlove.data.Store

object OnEventCoroutine {
    suspend fun run() {
        Store.refreshMe()
    }
}
