/*
 * Builds each channel's list key from stream URL, name and index, joined by underscores.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal object ChannelKey : (Int, M3uChannel) -> Any {
    override fun invoke(
        index: Int,
        ch: M3uChannel
    ): Any =
        "${ch.streamUrl}_${ch.name}_$index"
}
