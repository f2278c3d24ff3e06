package com.jalnodor.anchor.ui.screen

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the caller's key for that element; index must be within items.
 */
class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
