/*
 * Turns a per-group key lambda into an index-based one over the captured group list.
 */
package com.jalnodor.anchor.ui.screen

import com.jalnodor.anchor.domain.model.TaskGroup

internal class ItemKeyAt(
    private val key: (TaskGroup) -> Any,
    private val items: List<TaskGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
