package com.raldelix.app.data.api

/**
 * Represents one parsed playlist entry.
 * When no [id] is given, it is derived from [group], [name] and [streamUrl].
 */
data class M3uChannel(
    val name: String,
    val logo: String?,
    val group: String,
    val streamUrl: String,
    val id: String = stableChannelId(group, name, streamUrl),
    val type: StreamType = StreamType.LIVE,
    /** Xtream movie id, or null. */
    val movieId: String? = null
)
