/*
 * Maps a lazy list index to the key of the task at that index.
 */
package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.TaskItem

private class TasksItemKey(private val key: (TaskItem) -> Any, private val items: List<TaskItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
