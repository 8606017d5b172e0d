/*
 * Binds a channel to the state and callbacks that openPlayer needs, so a list item can pass a
 * plain no-argument function as its click action. Each call goes through openPlayer, which drops
 * any open made within one second of the previous one.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.ui.session.BrowsingSessionViewModel

internal class EpisodeOpenPlayerAction(
    private val channel: M3uChannel,
    private val browsingSession: BrowsingSessionViewModel,
    private val onChannelSelected: (M3uChannel) -> Unit,
    private val lastNavigationTime: MutableLongState,
    private val selectedCategory: MutableState<M3uCategory?>,
) : Function0<Unit> {
    override fun invoke() {
        // The channel goes last here, after the category state, unlike the constructor order.
        openPlayer(browsingSession, onChannelSelected, lastNavigationTime, selectedCategory, channel)
    }
}
