/*
 * Draws one poster card for a grid index. It reads the channel at that index and marks it focused
 * when its id matches the shared focused channel. It hands PosterCard two callbacks: a focus
 * callback that writes that shared state, and a click callback that passes the channel, session,
 * navigation time and category state to openPlayer.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.ui.session.BrowsingSessionViewModel

/**
 * Item content of the channel grid: draws one poster card.
 */
class GridChannelItemContent(
    private val items: List<M3uChannel>,
    private val focusedChannel: MutableState<M3uChannel?>,
    private val browsingSession: BrowsingSessionViewModel,
    private val onChannelSelected: (M3uChannel) -> Unit,
    private val lastNavigationTime: MutableLongState,
    private val selectedCategory: MutableState<M3uCategory?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val channel = items[index]
        val isFocused = focusedChannel.value?.id == channel.id
        // Remembered per channel, so the same focus callback is kept across recompositions until a
        // different channel sits at this index.
        val onFocus = remember(channel) { GridFocusChannelAction(channel, focusedChannel) }
        // Unlike the focus callback, this is built anew on every recomposition.
        val onClick =
            GridOpenPlayerAction(
                channel,
                browsingSession,
                onChannelSelected,
                lastNavigationTime,
                selectedCategory,
            )
        PosterCard(channel, isFocused, onFocus, onClick)
    }
}
