/*
 * Composes a media3 player view for one stream, either as a small preview or full screen. Live
 * streams take their player from LivePlaybackHolder and are counted in liveScreens, so the shared
 * player is released only when the last live screen leaves composition. Other streams get a player
 * built here, which stores its position and is released when it leaves. Full screen also draws the
 * channel name and, when a key callback is given, takes focus so it receives key-downs.
 */
package com.raldelix.app.ui.screens.player

import androidx.annotation.OptIn
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.BufferProfile
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType

/** Screens now showing live content; the shared live player is released when none is left. */
private var liveScreens = 0

/**
 * Plays [streamUrl]. Live channels share [LivePlaybackHolder]'s player, so the preview and the full
 * screen of one channel play through the same one; other content gets its own player, buffered by
 * [bufferProfile], whose position is saved when the screen leaves. The mini player shows the
 * picture only; the full screen also shows [channelName] and hands key codes to [onKeyEvent].
 */
@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerScreen(
    streamUrl: String?,
    channelName: String,
    channel: M3uChannel?,
    onBack: () -> Unit,
    isMiniPlayer: Boolean,
    bufferProfile: BufferProfile,
    authManager: AuthManager,
    onKeyEvent: ((Int) -> Boolean)?,
) {
    val context = LocalContext.current
    // Surrounding whitespace is trimmed, so a blank URL counts as empty and yields no player.
    val url = streamUrl?.trim().orEmpty()
    // A null channel counts as not live.
    val isLive = channel?.type == StreamType.LIVE

    if (isLive) {
        // Keyed on Unit, so the count rises once when this screen enters composition and falls
        // once when it leaves, even if the URL changes in between.
        DisposableEffect(Unit) {
            liveScreens++
            onDispose {
                liveScreens--
                if (liveScreens == 0) LivePlaybackHolder.release()
            }
        }
    }

    // The player is rebuilt only when the trimmed URL or the live flag changes. bufferProfile is
    // not a key, so a new profile applies only to the next player built.
    val player = remember(url, isLive) {
        when {
            url.isEmpty() -> null
            isLive -> LivePlaybackHolder.acquire(context, url)
            else -> ExoPlayer.Builder(context)
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            bufferProfile.minBufferMs,
                            bufferProfile.maxBufferMs,
                            bufferProfile.bufferForPlaybackMs,
                            bufferProfile.bufferAfterRebufferMs,
                        )
                        .build()
                )
                .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(holderHttpClient)))
                .build()
                .apply {
                    setMediaItem(MediaItem.fromUri(url))
                    // Playback starts by itself once prepare has loaded enough, since
                    // playWhenReady is set before it.
                    playWhenReady = true
                    prepare()
                }
        }
    }

    if (player != null && !isLive) {
        // Keyed on the player, so when the URL changes, the old player's position is saved and
        // that player is released.
        DisposableEffect(player) {
            onDispose {
                // The position is read before release and stored twice: in memory in
                // PlaybackState, and through authManager.
                PlaybackState.currentPosition = player.currentPosition
                authManager.savePlaybackPosition(player.currentPosition)
                player.release()
            }
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Previews and screens without a callback get no focus or key handling. Otherwise only
    // key-down events go to the callback, and its result decides whether the event is consumed.
    val keyModifier = if (isMiniPlayer || onKeyEvent == null) Modifier else Modifier
        .focusRequester(focusRequester)
        .onKeyEvent { event ->
            event.type == KeyEventType.KeyDown && onKeyEvent(event.nativeKeyEvent.keyCode)
        }
        .focusable()

    Box(modifier = Modifier.fillMaxSize().then(keyModifier)) {
        // The controller is shown only in full screen. update attaches the current player, which
        // is null for an empty URL.
        AndroidView(
            factory = { PlayerView(it).apply { useController = !isMiniPlayer } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        if (!isMiniPlayer) {
            Text(
                text = channelName,
                color = Color.White,
                fontSize = 20.sp,
                modifier = Modifier.align(Alignment.TopStart).padding(24.dp),
            )
        }
    }

    if (!isMiniPlayer && onKeyEvent != null) {
        // runCatching covers a requester that is not attached yet when the effect runs.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
}
