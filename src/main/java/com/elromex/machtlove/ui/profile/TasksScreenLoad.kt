package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Progress
import com.elromex.machtlove.data.friendly

/**
 * The tasks screen's load step, also run after a successful claim. On failure the previous
 * progress stays in p and only the message is shown.
 */
internal suspend fun tasksScreenLoad(p: MutableState<Progress?>, show: (String) -> Unit) {
    runCatching { Api.service.progress() }
        .onSuccess { p.value = it }
        .onFailure { show(it.friendly()) }
}
