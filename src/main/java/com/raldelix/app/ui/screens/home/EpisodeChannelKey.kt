package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal object EpisodeChannelKey : Function2<Int, M3uChannel, Any> {
    override fun invoke(
        index: Int,
        channel: M3uChannel,
    ): Any {
        val ch = channel
        // The index keeps keys distinct when URL and name repeat: "u_n_0" and "u_n_1".
        return ch.streamUrl + "_" + ch.name + "_" + index
    }
}
