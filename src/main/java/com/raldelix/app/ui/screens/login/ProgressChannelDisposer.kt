/*
 * Closes the login progress channel when the Compose effect that returned this result is disposed,
 * so later trySend calls from connectLogin are rejected instead of delivered.
 */
package com.raldelix.app.ui.screens.login

import androidx.compose.runtime.DisposableEffectResult
import com.raldelix.app.data.repository.ConnectionProgress
import kotlinx.coroutines.channels.Channel

internal class ProgressChannelDisposer(
    private val progressChannel: Channel<ConnectionProgress>,
) : DisposableEffectResult {
    override fun dispose() {
        progressChannel.close()
    }
}
