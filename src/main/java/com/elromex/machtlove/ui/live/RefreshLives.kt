/*
 * Wraps loadLives so refreshing is true for the whole load and false afterwards.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Live

suspend fun refreshLives(
    refreshing: MutableState<Boolean>,
    lives: MutableState<List<Live>>
) {
    refreshing.value = true
    loadLives(lives)
    refreshing.value = false
}
