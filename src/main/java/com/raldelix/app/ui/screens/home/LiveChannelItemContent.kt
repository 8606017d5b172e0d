/*
 * Draws one row of the live channel list for a given index. It reads the channel from the list and
 * derives two flags from shared state: focused when its id matches the focused channel, and
 * current when its id matches the mini player's channel. Focusing the row writes the channel into
 * the focused state. Clicks go to SelectChannel, which receives all of the shared state this class
 * holds.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.ui.session.BrowsingSessionViewModel

/**
 * Item content of the live channel list: draws one channel row.
 */
class LiveChannelItemContent(
    private val items: List<M3uChannel>,
    private val focusedChannel: MutableState<M3uChannel?>,
    private val miniPlayerChannel: MutableState<M3uChannel?>,
    private val currentTab: MutableState<StreamType>,
    private val selectedCategory: MutableState<M3uCategory?>,
    private val browsingSession: BrowsingSessionViewModel,
    private val onChannelSelected: (M3uChannel) -> Unit,
    private val lastNavigationTime: MutableLongState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        val isFocused = focusedChannel.value?.id == channel.id
        // Marks the channel already playing in the mini player, separately from which row has
        // focus.
        val isCurrent = miniPlayerChannel.value?.id == channel.id
        // Remembered per channel. It writes the same state that isFocused reads, so focusing a row
        // makes it recompose as focused.
        val onFocus = remember(channel) { { focusedChannel.value = channel } }
        val onClick =
            SelectChannel(
                channel,
                focusedChannel,
                currentTab,
                selectedCategory,
                miniPlayerChannel,
                browsingSession,
                onChannelSelected,
                lastNavigationTime,
            )
        LiveChannelRow(
            channel,
            isFocused,
            isCurrent,
            onFocus,
            onClick,
        )
    }
}
