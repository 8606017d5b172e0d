/*
 * Builds a list item key by joining the channel's stream URL, name and index with underscores.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal object EpisodeChannelKey : Function2<Int, M3uChannel, Any> {
    override fun invoke(
        index: Int,
        channel: M3uChannel,
    ): Any {
        return channel.streamUrl + "_" + channel.name + "_" + index
    }
}
