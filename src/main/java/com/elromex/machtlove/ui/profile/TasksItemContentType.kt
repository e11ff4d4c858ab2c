/*
 * Maps a lazy list index to the content type of the task at that index.
 */
package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.TaskItem

private class TasksItemContentType(private val contentType: (TaskItem) -> Any?, private val items: List<TaskItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
