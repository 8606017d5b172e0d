package com.raldelix.app.data.api

/** The kind of content a category or channel holds; each browsing tab shows one. */
enum class StreamType {
    LIVE,
    VOD,
    SERIES,
    RADIO,
}
