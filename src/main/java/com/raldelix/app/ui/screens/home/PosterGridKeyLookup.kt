/*
 * Turns a key function that takes an index and a channel into the index-only key callback a lazy
 * grid needs.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal class PosterGridKeyLookup(
    private val key: (Int, M3uChannel) -> Any,
    private val items: List<M3uChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
