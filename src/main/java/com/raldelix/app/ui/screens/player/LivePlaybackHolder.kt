/*
 * Keeps at most one ExoPlayer for a live stream, reusing it when the same trimmed URL is requested
 * again and otherwise replacing it. Each new player gets live-tuned buffering, an OkHttp data
 * source and a live offset target, and starts preparing at once. A listener schedules a restart at
 * the default position on the main handler 800 ms after the player goes idle or ends, or 1200 ms
 * after an error. release cancels pending restarts, detaches the listener and frees the player.
 */
package com.raldelix.app.ui.screens.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

object LivePlaybackHolder {
    private var player: ExoPlayer? = null
    private var boundUrl: String? = null
    private var listener: Player.Listener? = null
    private var liveRecoveryRunnable: Runnable? = null
    private var errorRecoveryRunnable: Runnable? = null
    /**
     * Restart runnables are posted here, so they run on the main looper thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @OptIn(UnstableApi::class)
    fun acquire(context: Context, url: String): ExoPlayer {
        val normalizedUrl = url.trim()
        val existing = player
        // A matching URL returns the running player unchanged, so "x " and "x" share one instance.
        if (existing != null && boundUrl == normalizedUrl) return existing

        // The previous player and its pending restarts are torn down before a new one is built.
        releaseInternal()
        val appContext = context.applicationContext
        // Time thresholds take priority over byte size, and no back buffer is kept.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                LIVE_MIN_BUFFER_MS,
                LIVE_MAX_BUFFER_MS,
                LIVE_START_BUFFER_MS,
                LIVE_REBUFFER_MS,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(0, false)
            .build()
        val dataSourceFactory = OkHttpDataSource.Factory(holderHttpClient)
            .setUserAgent("VLC/3.0.0 LibVLC/3.0.0")

        // Restart playback at the live edge; failures are ignored.
        var recoveryTarget: ExoPlayer? = null
        // recoveryTarget is set only after the player is built, so a run before that returns
        // without acting.
        val liveRecovery = Runnable {
            val p = recoveryTarget ?: return@Runnable
            runCatching {
                p.seekToDefaultPosition()
                p.prepare()
                p.play()
            }
        }
        // Same restart as liveRecovery, but a separate Runnable gives error retries their own
        // pending slot on the handler.
        val errorRecovery = Runnable {
            val p = recoveryTarget ?: return@Runnable
            runCatching {
                p.seekToDefaultPosition()
                p.prepare()
                p.play()
            }
        }
        // Kept so releaseInternal can cancel them.
        liveRecoveryRunnable = liveRecovery
        errorRecoveryRunnable = errorRecovery

        val newPlayer = ExoPlayer.Builder(appContext)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
            }

        listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    // Removing before posting leaves at most one pending restart, and repeated
                    // idle events push it back by another 800 ms.
                    mainHandler.removeCallbacks(liveRecovery)
                    mainHandler.postDelayed(liveRecovery, 800L)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                mainHandler.removeCallbacks(errorRecovery)
                mainHandler.postDelayed(errorRecovery, 1200L)
            }
        }.also(newPlayer::addListener)
        recoveryTarget = newPlayer
        val mediaItem = MediaItem.Builder()
            .setUri(normalizedUrl)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
                    .setMinOffsetMs(LIVE_MIN_OFFSET_MS)
                    .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
                    .build(),
            )
            .build()
        // Preparing here starts loading right away, and playWhenReady begins output once enough is
        // buffered.
        newPlayer.setMediaItem(mediaItem)
        newPlayer.prepare()

        player = newPlayer
        boundUrl = normalizedUrl
        return newPlayer
    }

    fun release() {
        releaseInternal()
    }

    private fun releaseInternal() {
        liveRecoveryRunnable?.let(mainHandler::removeCallbacks)
        errorRecoveryRunnable?.let(mainHandler::removeCallbacks)
        liveRecoveryRunnable = null
        errorRecoveryRunnable = null
        // The listener is detached before release, so no further callback from this player posts a
        // restart.
        listener?.let { player?.removeListener(it) }
        listener = null
        player?.release()
        player = null
        boundUrl = null
    }
}
