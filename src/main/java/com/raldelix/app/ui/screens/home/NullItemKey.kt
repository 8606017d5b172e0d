/*
 * Key function that ignores its item and always returns null.
 */
package com.raldelix.app.ui.screens.home

class NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
    return null
}
}
