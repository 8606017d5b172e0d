/*
 * Renders one poster cell from its index. It looks up the channel, marks it focused when its id
 * matches the shared focused channel, and passes a PosterCard remembered actions for focus and
 * click. The click action opens the channel as the active series and clears the error message.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.raldelix.app.data.api.M3uChannel

internal class PosterGridItem(
    private val items: List<M3uChannel>,
    private val focusedChannel: MutableState<M3uChannel?>,
    private val activeSeries: MutableState<M3uChannel?>,
    private val errorMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(index: Int) {
        val channel = items[index]
        val isFocused = focusedChannel.value?.id == channel.id
        val onRowFocus = remember(channel) {
            PosterFocusChannelAction(channel, focusedChannel)
        }
        val onRowClick = remember(channel) {
            PosterOpenSeriesAction(
                channel,
                activeSeries = activeSeries,
                errorMsg = errorMsg,
            )
        }
        PosterCard(
            channel,
            isFocused,
            onRowFocus,
            onRowClick,
        )
    }
}
