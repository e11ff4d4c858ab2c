package com.elromex.machtlove.ui.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Creator

/**
 * Loads the creators for the chosen filter and sort. The filter value (see FILTERS) picks the
 * request argument it maps to; a failure only raises error and keeps the current list, and a
 * result that comes back after the filter or sort changed is dropped.
 */
internal suspend fun loadExplore(filterState: MutableState<String?>, sortState: MutableState<String>, listState: MutableState<List<Creator>?>, errorState: MutableState<Boolean>) {
    val filter by filterState
    val sort by sortState
    var list by listState
    var error by errorState
    val asked = filter to sort
    runCatching {
        Api.service.creators(
            filter?.takeIf { it in listOf("mulher", "homem", "trans") },
            if (filter == "new") true else null,
            if (filter == "following") true else null,
            if (filter == "online") true else null,
            sort,
        )
    }.onSuccess {
        if (asked != (filter to sort)) return
        list = it
        error = false
    }.onFailure {
        error = true
    }
}
