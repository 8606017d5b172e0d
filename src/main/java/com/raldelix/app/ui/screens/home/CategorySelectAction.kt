/*
 * Click handler that selects one category and resets the home screen's browsing state. It stores
 * the category in selectedCategory and records its name in PlaybackState and in the browsing
 * session under the current tab. It then clears the saved and active series, the search text, the
 * focused and mini-player channels and the error message, so nothing from the previous category
 * carries over.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.ui.session.BrowsingSessionViewModel

class CategorySelectAction(private val category: M3uCategory, private val browsingSession: BrowsingSessionViewModel, private val selectedCategory: MutableState<M3uCategory?>, private val currentTab: MutableState<StreamType>, private val searchQuery: MutableState<String>, private val activeSeries: MutableState<M3uChannel?>, private val focusedChannel: MutableState<M3uChannel?>, private val miniPlayerChannel: MutableState<M3uChannel?>, private val errorMsg: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
    selectedCategory.value = category
    PlaybackState.savedCategoryName = category.name
    browsingSession.rememberBrowse(currentTab.value, category.name)
    // Only the live tab takes a channel snapshot; on other tabs the PlaybackState snapshot is left
    // as it was.
    if (currentTab.value == StreamType.LIVE) PlaybackState.saveLiveCategorySnapshot(category.name, category.channels)
    PlaybackState.savedSeries = null
    searchQuery.value = ""
    activeSeries.value = null
    focusedChannel.value = null
    miniPlayerChannel.value = null
    errorMsg.value = null
}
}
