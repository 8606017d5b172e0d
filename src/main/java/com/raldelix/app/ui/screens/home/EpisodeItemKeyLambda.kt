package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

/**
 * Copy of the lambda passed to the `key` argument of itemsIndexed(), invoked
 * with the item index.
 */
class EpisodeItemKeyLambda(
    private val key: Function2<Int, M3uChannel, Any>,
    private val items: List<M3uChannel>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The key comes from the item at this position; an out-of-range position throws.
        return key(index, items[index])
    }
}
