/*
 * Deletes the account with the entered password. On success it stops OnlineService before
 * Store.logout. On failure it passes friendly text to show.
 */
package com.elromex.machtlove.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elromex.machtlove.call.OnlineService
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly

internal suspend fun deleteAccount(
    pass: MutableState<String>,
    ctx: Context,
    show: (String) -> Unit,
) {
    runCatching { Api.service.deleteAccount(mapOf("password" to pass.value)) }
        .onSuccess { OnlineService.stop(ctx); Store.logout() }
        .onFailure { show(it.friendly()) }
}
