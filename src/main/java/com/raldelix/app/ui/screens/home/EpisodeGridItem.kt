/*
 * Renders one episode cell of a lazy grid from its index. It looks up the channel, works out focus
 * by comparing ids with the shared focused channel, and hands an EpisodeCard a focus action and a
 * click action. The focus action writes into focusedChannel, while the click action carries the
 * browsing session, the selection callback, the navigation timestamp and the selected category.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.ui.session.BrowsingSessionViewModel

internal class EpisodeGridItem(
    private val items: List<M3uChannel>,
    private val focusedChannel: MutableState<M3uChannel?>,
    private val browsingSession: BrowsingSessionViewModel,
    private val onChannelSelected: (M3uChannel) -> Unit,
    private val lastNavigationTime: MutableLongState,
    private val selectedCategory: MutableState<M3uCategory?>
) {
    @Composable
    operator fun invoke(index: Int) {
        val channel = items[index]
        // Matching is by id, so a different channel object with the same id still shows as
        // focused.
        val isFocused = focusedChannel.value?.id == channel.id
        val onRowFocus = remember(channel) {
            EpisodeFocusChannelAction(channel, focusedChannel)
        }
        // The click action is rebuilt on every composition, only the focus action is remembered.
        val onRowClick = EpisodeOpenPlayerAction(
            channel,
            browsingSession = browsingSession,
            onChannelSelected = onChannelSelected,
            lastNavigationTime = lastNavigationTime,
            selectedCategory = selectedCategory,
        )
        EpisodeCard(
            channel,
            isFocused,
            onRowFocus,
            onRowClick,
        )
    }
}
