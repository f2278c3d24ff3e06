package com.jalnodor.anchor.ui.screen

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the caller's content type for that element; index must lie within items.
 */
class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
