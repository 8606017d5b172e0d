/*
 * A callback that, when run, writes its single fixed channel into the shared focused-channel
 * state.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.raldelix.app.data.api.M3uChannel

internal class FocusChannel(
    private val channel: M3uChannel,
    private val focusedChannelState: MutableState<M3uChannel?>
) : () -> Unit {
    override fun invoke() {
        focusedChannelState.value = channel
    }
}
