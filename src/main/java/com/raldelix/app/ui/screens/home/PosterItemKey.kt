/*
 * Builds a poster grid key from the stream URL, the name and the index, so URL "u", name "A" and
 * index 3 give "u_A_3".
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal object PosterItemKey : (Int, M3uChannel) -> Any {
    override fun invoke(index: Int, ch: M3uChannel): Any =
        "${ch.streamUrl}_${ch.name}_$index"
}
