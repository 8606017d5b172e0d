/*
 * Shared tuning for live playback: one lazily built OkHttp client with short connect and write
 * timeouts and a longer read timeout, plus buffer durations and live-edge offsets in milliseconds.
 */
package com.raldelix.app.ui.screens.player

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal val holderHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}

internal const val LIVE_MIN_BUFFER_MS = 3_000

internal const val LIVE_MAX_BUFFER_MS = 12_000

/**
 * Playback starts after 300 ms is buffered and resumes after a stall at 800 ms, both well under
 * the 3,000 ms minimum buffer.
 */
internal const val LIVE_START_BUFFER_MS = 300

internal const val LIVE_REBUFFER_MS = 800

internal const val LIVE_TARGET_OFFSET_MS = 2_000L

internal const val LIVE_MIN_OFFSET_MS = 800L

internal const val LIVE_MAX_OFFSET_MS = 6_000L
