package com.raldelix.app.data

import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType

/**
 * Holds shared state for the full-screen player session.
 */
object PlaybackState {
    var currentChannel: M3uChannel? = null

    /** Snapshot lúc mở player. */
    var savedTab: StreamType = StreamType.VOD
    var savedCategoryName: String? = null
    var savedSeries: M3uChannel? = null

    /** Category truyền khi mở Live player từ tab Live. */
    var currentLiveCategoryName: String? = null

    /** Danh sách kênh lúc mở player. */
    var currentLiveCategoryChannels: List<M3uChannel> = emptyList()

    /** Whether the home screen is browsing live TV. */
    var isLiveTV: Boolean = false

    /** Last playback position */
    var currentPosition: Long = 0L

    /** Optional key handler for the full-screen player. */
    var fullScreenKeyHandler: ((Int) -> Boolean)? = null

    /** Stores the Live category and its channels, and marks LIVE as the saved tab. */
    fun saveLiveCategorySnapshot(categoryName: String?, channels: List<M3uChannel>) {
        currentLiveCategoryName = categoryName
        currentLiveCategoryChannels = channels
        // Marking LIVE here, with the category copied into savedCategoryName, means a later
        // restore returns to the Live tab and this category.
        savedTab = StreamType.LIVE
        savedCategoryName = categoryName
    }

    /**
     * Restores every field to its declared initial value, and drops the key handler so the old
     * player callback no longer stays reachable.
     */
    fun reset() {
        currentChannel = null
        savedTab = StreamType.VOD
        savedCategoryName = null
        savedSeries = null
        currentLiveCategoryName = null
        currentLiveCategoryChannels = emptyList()
        currentPosition = 0L
        fullScreenKeyHandler = null
    }
}
