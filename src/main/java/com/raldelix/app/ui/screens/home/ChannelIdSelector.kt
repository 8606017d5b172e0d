/*
 * Maps a channel to its id, as a reusable function object.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uChannel

internal object ChannelIdSelector : (M3uChannel) -> String {
    override fun invoke(channel: M3uChannel): String = channel.id
}
