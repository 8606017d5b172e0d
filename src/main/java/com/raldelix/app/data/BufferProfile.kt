/*
 * Three named buffer presets, each pairing a stored key with minimum, maximum and start-up buffer
 * durations in milliseconds.
 */
package com.raldelix.app.data

enum class BufferProfile(
    val key: String,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferAfterRebufferMs: Int
) {
    STANDARD("standard", 30_000, 60_000, 2_500, 5_000),
    HIGH("high", 60_000, 120_000, 5_000, 10_000),
    MAXIMUM("maximum", 120_000, 240_000, 12_000, 25_000)
}
