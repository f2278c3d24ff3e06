package com.jalnodor.anchor.ui.screen

/**
 * Content type function that gives every item a null content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
