/*
 * Selecting a channel works in two steps. Picking a channel that is not in the mini player puts it
 * there. Picking the channel already in the mini player, matched by id, opens the full player
 * through openPlayer. In both cases the channel first becomes the focused one, and the current tab
 * and category name are saved to PlaybackState.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.ui.session.BrowsingSessionViewModel

internal class SelectChannel(
    private val channel: M3uChannel,
    private val focusedChannelState: MutableState<M3uChannel?>,
    private val currentTabState: MutableState<StreamType>,
    private val selectedCategoryState: MutableState<M3uCategory?>,
    private val miniPlayerChannelState: MutableState<M3uChannel?>,
    private val browsingSession: BrowsingSessionViewModel,
    private val onChannelSelected: (M3uChannel) -> Unit,
    private val lastNavigationTimeState: MutableLongState
) : () -> Unit {
    override fun invoke() {
        focusedChannelState.value = channel
        // These values are written on every call, even when only the mini player changes.
        PlaybackState.savedTab = currentTabState.value
        // With no category selected, a null name is saved.
        PlaybackState.savedCategoryName = selectedCategoryState.value?.name

        // Au lieu d'ouvrir direct, on démarre / met à jour le miniPlayer
        if (miniPlayerChannelState.value?.id == channel.id) {
            openPlayer(browsingSession, onChannelSelected, lastNavigationTimeState, selectedCategoryState, channel)
        } else {
            miniPlayerChannelState.value = channel
        }
    }
}
