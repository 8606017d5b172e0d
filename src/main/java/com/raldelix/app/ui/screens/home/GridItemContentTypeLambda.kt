package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

/**
 * Copy of the lambda passed to the `contentType` argument of itemsIndexed(),
 * invoked with the item index.
 */
class GridItemContentTypeLambda(
    private val items: List<M3uChannel>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The read still throws on a bad index; every item reports the same null content type.
        items[index]
        return null
    }
}
