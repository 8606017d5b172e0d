/*
 * Looks up the item at an index and returns key applied to it.
 */
package com.raldelix.app.ui.screens.home

class ItemKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
    return key(items[index])
}
}
