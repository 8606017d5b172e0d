/*
 * Turns an (index, channel) key function into an index-only one by looking up items[index].
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal class IndexedKey(
    private val key: (Int, M3uChannel) -> Any,
    private val items: List<M3uChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
