/*
 * Builds the state for a TV browsing screen: focus targets for each area, and remembered tab,
 * category, channel, series and loading state that persist across recompositions. Two back actions
 * move focus: one leaves a category and clears playback, the other returns to the last focused
 * content. A launched effect reselects a category whose name was passed in, once the category list
 * is no longer empty. openPlayer throttles channel opens and, for live channels, records the
 * browsing position in PlaybackState and the session before handing the channel on. PlaybackState
 * is shared: backToCategories clears it and openPlayer writes to it.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.ui.session.BrowsingSessionViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalTvMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun HomeScreen(
    username: String = "",
    togglePlayer: () -> Unit,
    webViewManager: DynamicWebViewManager,
    hasRemote: Boolean = false,
    initialTab: String? = null,
    initialCategoryName: String? = null,
    browsingSession: BrowsingSessionViewModel,
    onChannelSelected: (M3uChannel) -> Unit,
    onLogout: () -> Unit = {},
    onBackToHome: () -> Unit = {},
    favoritesRefreshKey: Int = 0,
    onOpenFavorites: () -> Unit = {},
    vm: HomeViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // --- REFERENCIAS PARA EL FOCO ---
    val focusRequester = remember { FocusRequester() }
    val tabFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    val breadcrumbFocusRequester = remember { FocusRequester() }
    val categoryListFocusRequester = remember { FocusRequester() }
    val initialBackChannelFocusRequester = remember { FocusRequester() }
    val searchQueryFocusRequester = remember { FocusRequester() }
    val searchButtonFocusRequester = remember { FocusRequester() }
    val reconnectFocusRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }

    val favoritesFocusRequester = remember { FocusRequester() }

    // --- RECORDAR ÚLTIMO FOCO POR SECCIÓN ---
    var lastContentFocusRequester by remember { mutableStateOf<FocusRequester?>(null) }
    // Starts on the search button, so restoring focus to the search area has a target before the
    // user has focused anything there.
    var lastSearchFocusRequester by remember { mutableStateOf(searchButtonFocusRequester) }

    var allCategories by remember { mutableStateOf(emptyList<M3uCategory>()) }
    // Computed only once because of remember. A null initialTab falls back to LIVE. A non-null
    // value must exactly match a StreamType name, or valueOf throws IllegalArgumentException.
    var currentTab by remember { mutableStateOf(initialTab?.let { StreamType.valueOf(it) } ?: StreamType.LIVE) }
    var searchQuery by remember { mutableStateOf("") }
    var selectedCategory by remember { mutableStateOf<M3uCategory?>(null) }
    var channels by remember { mutableStateOf(emptyList<M3uChannel>()) }
    var focusedChannel by remember { mutableStateOf<M3uChannel?>(null) }
    var miniPlayerChannel by remember { mutableStateOf<M3uChannel?>(null) }
    var activeSeries by remember { mutableStateOf<M3uChannel?>(null) }
    var dynamicEpisodes by remember { mutableStateOf(emptyList<M3uChannel>()) }
    var isSeriesLoading by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var showLoadingMessage by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf("") }
    var favoritesVersion by remember { mutableIntStateOf(0) }
    var showExitDialog by remember { mutableStateOf(false) }

    // Both names are needed to restore. For example, tab "LIVE" with a blank category gives false.
    fun shouldRestoreCategory(tabName: String?, categoryName: String?): Boolean {
        return !tabName.isNullOrBlank() && !categoryName.isNullOrBlank()
    }

    // Starts true only when a restore is expected. The effect below sets it back to false.
    var isRestoreInProgress by remember { mutableStateOf(shouldRestoreCategory(initialTab, initialCategoryName)) }

    // Radio always shows the category view, whatever mode the view model holds.
    val viewMode = if (currentTab == StreamType.RADIO) "CATEGORIES" else vm.viewMode
    val isVod = currentTab == StreamType.VOD

    // Leaving a category also stops the mini player, clears the global current channel and resets
    // PlaybackState to live TV.
    val backToCategories: () -> Unit = {
        selectedCategory = null
        miniPlayerChannel = null
        PlaybackState.currentChannel = null
        PlaybackState.isLiveTV = true
        scope.launch {
            // The short wait gives recomposition time to attach the category list. requestFocus
            // throws when its requester is not attached.
            delay(100)
            try {
                categoryListFocusRequester.requestFocus()
            } catch (e: Exception) {
                // Falls back to the back button, then to reconnect. If all three fail, focus stays
                // where it was.
                try {
                    backFocusRequester.requestFocus()
                } catch (e2: Exception) {
                    try {
                        reconnectFocusRequester.requestFocus()
                    } catch (e3: Exception) {
                        // ignorar
                    }
                }
            }
        }
    }

    val backToHeader: () -> Unit = {
        val lastFocus = lastContentFocusRequester
        if (lastFocus != null) {
            // The remembered requester may have left the composition, so a failed request is
            // ignored.
            try {
                lastFocus.requestFocus()
            } catch (e: Exception) {}
        } else {
            // Used when no content item has been focused yet.
            initialBackChannelFocusRequester.requestFocus()
        }
    }

    // --- EFECTO: RESTAURAR CATEGORÍA SI LLEGA INICIALMENTE ---
    LaunchedEffect(allCategories, initialCategoryName) {
        // There is nothing to restore, so the flag is cleared at once and any loading gate can
        // stop waiting.
        if (initialCategoryName.isNullOrBlank()) {
            isRestoreInProgress = false
            return@LaunchedEffect
        }
        // The effect restarts each time allCategories changes, so it does nothing until categories
        // arrive.
        if (allCategories.isNotEmpty()) {
            // Matching is by exact name, and the first of any duplicates wins.
            val restoredCategory = allCategories.firstOrNull { it.name == initialCategoryName }
            if (restoredCategory != null) {
                selectedCategory = restoredCategory
                vm.viewMode = "CHANNELS"
                // The wait lets the channel view compose before focus moves into the list.
                delay(220)
                runCatching { categoryListFocusRequester.requestFocus() }
            }
            // The flag is cleared even when no category matched, so an unknown name cannot keep
            // the restore pending.
            isRestoreInProgress = false
        }
    }
}

// Ignores opens within one second of the previous one; for live channels the
// current category is remembered before the player is opened.
internal fun openPlayer(
    browsingSession: BrowsingSessionViewModel,
    onChannelSelected: (M3uChannel) -> Unit,
    lastNavigationTime: MutableLongState,
    selectedCategory: MutableState<M3uCategory?>,
    channel: M3uChannel,
) {
    val now = System.currentTimeMillis()
    // For example, with the last open at 5000 ms, a call at 5800 is dropped and a call at 6000
    // goes through and becomes the new reference time.
    if (now - lastNavigationTime.longValue >= 1000) {
        lastNavigationTime.longValue = now
        if (channel.type == StreamType.LIVE) {
            // With no category selected, this stores a null name and an empty channel list.
            PlaybackState.saveLiveCategorySnapshot(
                categoryName = selectedCategory.value?.name,
                channels = selectedCategory.value?.channels ?: emptyList()
            )
            // Records the live tab and category, so returning from the player can reopen the same
            // place.
            browsingSession.rememberBrowse(StreamType.LIVE, selectedCategory.value?.name)
        }
        onChannelSelected(channel)
    }
}
