/*
 * Sends the trimmed display name and bio, plus the gender, to updateMe. On success it refreshes
 * Store and then calls onDone. Otherwise it shows friendly error text.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly

internal suspend fun editProfile(
    name: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String?>,
    onDone: () -> Unit,
    show: (String) -> Unit,
) {
    runCatching {
        Api.service.updateMe(
            mapOf(
                "displayName" to name.value.trim(),
                "bio" to bio.value.trim(),
                "gender" to gender.value!!,
            )
        )
    }.onSuccess {
        Store.refreshMe(); onDone()
    }.onFailure { show(it.friendly()) }
}
