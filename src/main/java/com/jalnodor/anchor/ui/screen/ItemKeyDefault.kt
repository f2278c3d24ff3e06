package com.jalnodor.anchor.ui.screen

/**
 * Key function that gives every item a null key.
 */
internal object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
