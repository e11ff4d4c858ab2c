/*
 * Sends the current and new password as a two-field map to the API; success shows a confirmation
 * and calls onDone, and any failure only shows its friendly text.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.friendly

internal suspend fun passwordChange(
    current: MutableState<String>,
    next: MutableState<String>,
    show: (String) -> Unit,
    onDone: () -> Unit,
) {
    val result = runCatching {
        Api.service.password(mapOf("currentPassword" to current.value, "newPassword" to next.value))
    }
    if (result.isSuccess) {
        show("Senha alterada")
        onDone()
    }
    result.onFailure { show(it.friendly()) }
}
