/*
 * Resolves an index to its item, then applies contentType; an out-of-range index throws.
 */
package com.raldelix.app.ui.screens.home

class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
    return contentType(items[index])
}
}
