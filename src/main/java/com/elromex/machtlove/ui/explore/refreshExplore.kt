/*
 * Runs an explore load with the refreshing flag raised for its whole duration, passing the filter,
 * sort, list and error states straight through.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Creator

internal suspend fun refreshExplore(refreshing: MutableState<Boolean>, filter: MutableState<String?>, sort: MutableState<String>, list: MutableState<List<Creator>?>, error: MutableState<Boolean>) {
    refreshing.value = true
    loadExplore(filter, sort, list, error)
    // Cleared only after loadExplore has returned.
    refreshing.value = false
}
