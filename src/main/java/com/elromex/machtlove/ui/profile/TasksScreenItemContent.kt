/*
 * Adds one TaskCard row per task to a lazy list. A row shows as busy while the shared claiming
 * value equals that task's id, and each row gets a remembered TaskClaimAction.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elromex.machtlove.data.Progress
import com.elromex.machtlove.data.TaskItem
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.tasksScreenItemContent(
    items: List<TaskItem>,
    scope: CoroutineScope,
    show: (String) -> Unit,
    claiming: MutableState<Int?>,
    p: MutableState<Progress?>,
) {
    items(items) { task ->
        val busy = claiming.value == task.id
        // Keyed on task, scope and show, so the action is rebuilt only when one of these changes;
        // the claiming and p state holders are not keys.
        val claim = remember(task, scope, show) {
            TaskClaimAction(task, scope, claiming, show, p)
        }
        TaskCard(task, busy, claim)
    }
}
