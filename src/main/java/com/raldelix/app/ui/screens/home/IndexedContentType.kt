/*
 * Returns null for every index, so no row carries a content type.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal class IndexedContentType(
    private val items: List<M3uChannel>
) : (Int) -> Any?{
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
