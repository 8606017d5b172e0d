/*
 * Gives the episode grid a content type of null for every index, after indexing the list.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal class EpisodeGridContentType(
    private val items: List<M3uChannel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
