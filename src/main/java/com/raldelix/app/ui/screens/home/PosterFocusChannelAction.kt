/*
 * Focus handler for a poster that records its channel as the shared focused channel state.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.raldelix.app.data.api.M3uChannel

internal class PosterFocusChannelAction(
    private val channel: M3uChannel,
    private val focusedChannel: MutableState<M3uChannel?>,
) : () -> Unit {
    override fun invoke() {
        focusedChannel.value = channel
    }
}
