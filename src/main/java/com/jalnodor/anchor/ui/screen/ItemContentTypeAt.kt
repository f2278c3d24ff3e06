/*
 * Turns a per-group content-type lambda into an index-based one by reading the group at that list
 * position.
 */
package com.jalnodor.anchor.ui.screen

import com.jalnodor.anchor.domain.model.TaskGroup

internal class ItemContentTypeAt(
    private val contentType: (TaskGroup) -> Any?,
    private val items: List<TaskGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
