/*
 * Wraps one channel and a shared focus state as a no-argument function, so that calling it makes
 * that channel the focused one.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.raldelix.app.data.api.M3uChannel

internal class EpisodeFocusChannelAction(
    private val channel: M3uChannel,
    private val focusedChannel: MutableState<M3uChannel?>,
) : Function0<Unit> {
    /**
     * Replaces any previously focused channel with this one.
     */
    override fun invoke() {
        focusedChannel.value = channel
    }
}
