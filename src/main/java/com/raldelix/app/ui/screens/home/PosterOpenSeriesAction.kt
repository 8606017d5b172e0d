/*
 * Click handler for a poster that makes its channel the active series. It also stores the channel
 * in PlaybackState.savedSeries and clears any error message.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uChannel

internal class PosterOpenSeriesAction(
    private val channel: M3uChannel,
    private val activeSeries: MutableState<M3uChannel?>,
    private val errorMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        activeSeries.value = channel
        PlaybackState.savedSeries = channel
        errorMsg.value = null
    }
}
