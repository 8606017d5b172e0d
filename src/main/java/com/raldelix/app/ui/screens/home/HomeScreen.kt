/*
 * Home browsing screen for a TV app. It has a sidebar of three stream-type tabs with reconnect and
 * logout buttons, a category panel, and a main area. The main area shows live channels with a
 * preview player, movie posters, or series posters and their episodes. HomeScreen keeps all
 * browsing state in remembered Compose state, seeded from PlaybackState and the browsing session,
 * so returning from the player restores the tab, category, series and focused channel. Derived
 * lists and a chain of LaunchedEffects handle the rest: a staged category load, category
 * auto-selection, clearing stale focus and preview, and loading episodes season by season. The row
 * and card composables report focus through onFocus and clicks through onClick, and
 * displayChannelName shortens URL-like names for display.
 */
package com.raldelix.app.ui.screens.home

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.data.repository.PlaylistRepository
import com.raldelix.app.ui.screens.player.ExoPlayerScreen
import com.raldelix.app.ui.session.BrowsingSessionViewModel
import kotlinx.coroutines.delay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.compose.ui.text.style.TextAlign

// ============ Couleurs ============
val AccentColor = Color(0xFF00B4D8)
/**
 * Only AccentColor, TextDim and FavColor are visible outside this file; these private palette
 * values are used by the composables below alone.
 */
private val AccentBright = Color(0xFF00E5FF)
private val BgDark = Color(0xFF0A0E1A)
private val BgCard = Color(0xFF162032)
private val BgSidebar = Color(0xFF0D1526)
val TextDim = Color(0xFF8899AA)
val FavColor = Color(0xFFFF6B6B)

/**
 * Screen entry point. onChannelSelected is not called here directly; it is handed to the live,
 * movie and episode item builders. onReconnect and onLogout are called only by the two round
 * sidebar buttons. Every piece of browsing state below lives in this composition, so leaving the
 * screen loses whatever is not also written to PlaybackState or browsingSession.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun HomeScreen(
    repository: PlaylistRepository,
    authManager: AuthManager,
    browsingSession: BrowsingSessionViewModel,
    onChannelSelected: (M3uChannel) -> Unit,
    onReconnect: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the value is only passed on to the exit dialog's
    // confirm action.
    val activity = context as? Activity

    // ---- State ----
    val sessionCategories = remember { browsingSession.peekCategories() }
    // Seeded with the session's cached categories, so re-entering the screen shows the list at
    // once and the load effect returns early without touching the repository.
    var allCategories by remember { mutableStateOf(sessionCategories) }
    // Restaurer l'onglet sauvegardé
    val currentTabState = remember { mutableStateOf(PlaybackState.savedTab) }
    // The State object itself, not just its value, is handed to the category and live item
    // builders so they can read and change the tab.
    var currentTab by currentTabState
    val searchQueryState = remember { mutableStateOf("") }
    // The search field and the category items receive searchQueryState so they can write the
    // query; a non-blank query switches displayedChannels from the selected category to a search
    // over the whole tab.
    var searchQuery by searchQueryState
    val selectedCategoryState = remember { mutableStateOf<M3uCategory?>(null) }
    var selectedCategory by selectedCategoryState
    // Written only by the effect keyed on selectedCategory, so it always mirrors the selection's
    // channel list, or is empty when nothing is selected.
    var channels by remember { mutableStateOf<List<M3uChannel>>(emptyList()) }
    // Starts on the channel last played, so that channel can stay focused after returning from the
    // player; the focus effect below clears it once it is no longer listed.
    val focusedChannelState = remember { mutableStateOf(PlaybackState.currentChannel) }
    var focusedChannel by focusedChannelState
    // Only a LIVE channel reopens the preview on return; coming back from a movie or episode
    // starts with no mini player.
    val miniPlayerChannelState = remember {
        val c = PlaybackState.currentChannel
        mutableStateOf(if (c?.type == StreamType.LIVE) c else null)
    }
    var miniPlayerChannel by miniPlayerChannelState
    // A non-null series switches the Series tab from the poster grid to that series' episode grid
    // and triggers the episode load effect.
    val activeSeriesState = remember { mutableStateOf(PlaybackState.savedSeries) }
    var activeSeries by activeSeriesState
    // Episodes of the open series, rebuilt by the load effect; shown instead of displayedChannels
    // while activeSeries is set.
    var dynamicEpisodes by remember { mutableStateOf<List<M3uChannel>>(emptyList()) }
    var isSeriesLoading by remember { mutableStateOf(false) }
    // isLoading = true seulement si pas de catégories en mémoire
    var isLoading by remember { mutableStateOf(sessionCategories.isEmpty()) }
    // Turned on only after loading with an empty list has lasted 700 ms, so a fast load shows no
    // loading text at all.
    var showLoadingMessage by remember { mutableStateOf(false) }
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    // Version counter forces re-evaluation of favorites list
    var favoritesVersion by remember { mutableIntStateOf(0) }

    // Dialogs
    val showExitDialogState = remember { mutableStateOf(false) }
    var showExitDialog by showExitDialogState

    // Shared by the live, movie and episode item builders as one timestamp; this function never
    // reads it.
    val lastNavigationTimeState = remember { mutableLongStateOf(0L) }

    // ---- Derived State ----
    val baseCategories = remember(allCategories, currentTab) {
        // Real categories of the current tab in repository order; the synthetic favourites,
        // featured and all-movies entries are built from this list, not stored in allCategories.
        allCategories.filter { it.type == currentTab }
    }
    val orderedCategories = remember(baseCategories, currentTab) {
        // Only the Film tab reorders its categories through sortMovieCategories; TV and Serie keep
        // the repository order.
        if (currentTab == StreamType.VOD) {
            sortMovieCategories(baseCategories)
        } else {
            baseCategories
        }
    }
    // Use favoritesVersion to force re-evaluation after toggle
    val currentTabFavoriteIds = remember(currentTab, favoritesVersion) {
        // Read once per tab and per favoritesVersion, so a favourite change becomes visible only
        // after the counter is bumped or the tab changes.
        authManager.getFavoriteIds(currentTab)
    }
    val featuredMoviesCategory = remember(orderedCategories, currentTab) {
        if (currentTab == StreamType.VOD) buildFeaturedMoviesCategory(orderedCategories) else null
    }
    val allMoviesCategory = remember(orderedCategories, currentTab) {
        if (currentTab == StreamType.VOD) buildAllMoviesCategory(orderedCategories) else null
    }
    val favoritesCategory = remember(orderedCategories, currentTab, currentTabFavoriteIds) {
        buildFavoritesCategory(currentTab, orderedCategories, currentTabFavoriteIds)
    }
    // Order is fixed: favourites first, then on the Film tab featured and all-movies, then the
    // real categories. For example, a Film tab with three real categories and all three builders
    // returning a value lists six entries.
    val filteredCategories = remember(orderedCategories, currentTab, featuredMoviesCategory, allMoviesCategory, favoritesCategory) {
        buildList {
            favoritesCategory?.let { add(it) }
            if (currentTab == StreamType.VOD) {
                featuredMoviesCategory?.let { add(it) }
                allMoviesCategory?.let { add(it) }
            }
            addAll(orderedCategories)
        }
    }
    // Every channel of the tab across all its categories, de-duplicated by id with the first
    // occurrence kept; this is the search scope, so a search is not limited to the selected
    // category.
    val tabChannels = remember(allCategories, currentTab) {
        allCategories.asSequence()
            .filter { it.type == currentTab }
            .flatMap { it.channels }
            .distinctBy { it.id }
            .toList()
    }
    // With a blank query the selected category is shown as is. Otherwise the whole tab is matched
    // case-insensitively by substring, e.g. the query "new" matches "World News HD" from any
    // category of the tab.
    val displayedChannels = remember(channels, searchQuery, tabChannels) {
        if (searchQuery.isBlank()) channels
        else tabChannels.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }

    // ---- Data loading ----
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition; with cached categories it only clears the
        // loading flag and skips all three repository calls.
        if (allCategories.isNotEmpty()) {
            isLoading = false
            return@LaunchedEffect
        }

        // Quick-start categories, when present, fill the screen before the full load and end the
        // loading state early.
        val quickCategories = repository.getQuickStartCategories()
        if (!quickCategories.isNullOrEmpty()) {
            allCategories = quickCategories
            browsingSession.rememberCategories(quickCategories)
            isLoading = false
        }

        // The full list replaces whatever is shown. A failure sets the error only when nothing is
        // displayed, so quick-start data stays usable. The also block clears isLoading after
        // success and failure alike.
        repository.getCategories()
            .onSuccess {
                allCategories = it
                browsingSession.rememberCategories(it)
                errorMsg = null
            }
            .onFailure {
                if (allCategories.isEmpty()) errorMsg = it.message
            }
            .also { isLoading = false }

        // Runs after the load above; an empty successful refresh is ignored so it cannot wipe a
        // list already on screen.
        repository.refreshCategories()
            .onSuccess { categories ->
                if (categories.isNotEmpty()) {
                    allCategories = categories
                    browsingSession.rememberCategories(categories)
                    errorMsg = null
                }
            }
            .onFailure {
                if (allCategories.isEmpty()) errorMsg = it.message
            }
    }

    // Restarting on each change of isLoading or the list cancels a pending delay, so the message
    // appears only if loading with no categories lasts a full 700 ms.
    LaunchedEffect(isLoading, allCategories) {
        if (isLoading) {
            showLoadingMessage = false
            delay(700)
            if (isLoading && allCategories.isEmpty()) showLoadingMessage = true
        } else {
            showLoadingMessage = false
        }
    }

    // Auto-select category: restaure la catégorie sauvegardée ou prend la catégorie par défaut de l'onglet
    LaunchedEffect(filteredCategories, currentTab, favoritesVersion) {
        // The Favoris entry is always listed, so a tab with no real category has nothing loaded
        // yet: picking Favoris then would overwrite the remembered category.
        if (orderedCategories.isEmpty()) {
            selectedCategory = null
            channels = emptyList()
            return@LaunchedEffect
        }

        // Name of the current selection, used as fallback when no saved name applies; looking it
        // up by name keeps the selection across a list rebuilt with new category objects.
        val currentName = selectedCategory?.name
        // PlaybackState's name wins; otherwise the session's remembered category for this tab is
        // used, which is what a tab switch relies on after clearing
        // PlaybackState.savedCategoryName.
        val savedCatName = PlaybackState.savedCategoryName ?: browsingSession.peekBrowseCategoryName(currentTab)
        // Synthetic category names are never restored. For example, a saved name of
        // FAVORITES_CATEGORY_NAME yields no restored category, and selection falls back to the
        // current name or the tab default.
        val shouldRestoreSavedCategory = savedCatName != null &&
            savedCatName !in listOf(FEATURED_MOVIES_CATEGORY_NAME, ALL_MOVIES_CATEGORY_NAME, FAVORITES_CATEGORY_NAME)
        val restoredCategory = if (shouldRestoreSavedCategory) {
            filteredCategories.firstOrNull { it.name == savedCatName }
        } else {
            null
        }

        // Precedence is restored saved name, then the current selection found by name, then the
        // default chosen below.
        val candidateCategory = restoredCategory
            ?: currentName?.let { name -> filteredCategories.firstOrNull { it.name == name } }
        // Used so the default prefers a category that has content; if every category is empty, the
        // default is picked from the full list instead.
        val nonEmpty = filteredCategories.filter { it.channels.isNotEmpty() }
        // Une catégorie vide est remplacée par la catégorie par défaut
        val nextSelectedCategory = if (candidateCategory == null || candidateCategory.channels.isEmpty()) {
            // A candidate with no channels is replaced. E.g. a saved "Sports" category now holding
            // zero channels gives way to defaultCategoryForTab over the non-empty categories.
            defaultCategoryForTab(nonEmpty.ifEmpty { filteredCategories }, currentTab)
        } else {
            candidateCategory
        }

        // A null result never clears an existing selection here; only the empty-tab branch above
        // sets it to null.
        if (nextSelectedCategory != null && selectedCategory != nextSelectedCategory) {
            selectedCategory = nextSelectedCategory
        }

        // Written on every run, including null, so the next return from the player or tab switch
        // restores this name.
        PlaybackState.savedCategoryName = nextSelectedCategory?.name
        browsingSession.rememberBrowse(currentTab, nextSelectedCategory?.name)
    }

    // Reset series quand on change d'onglet
    LaunchedEffect(currentTab) {
        // Leaving the Serie tab closes any open series and drops its saved copy and episodes, so
        // returning to Serie shows the poster list.
        if (currentTab != StreamType.SERIES && activeSeries != null) {
            activeSeries = null
            PlaybackState.savedSeries = null
            dynamicEpisodes = emptyList()
        }
        // The preview player exists only on the TV tab.
        if (currentTab != StreamType.LIVE) miniPlayerChannel = null
    }

    // Channels dispo quand catégorie change
    LaunchedEffect(selectedCategory) {
        // channels is derived here rather than in remember, so it follows every change of
        // selectedCategory, including one made by the category item builder.
        channels = selectedCategory?.channels ?: emptyList()
    }

    // Efface le focus si la chaîne focalisée n'est plus affichée
    LaunchedEffect(displayedChannels, currentTab, activeSeries) {
        // Outside the Serie tab, a focused channel survives only if its id is still listed. On the
        // Serie tab, or with a series open, focus is cleared whenever a key changes.
        if (currentTab != StreamType.SERIES && activeSeries == null) {
            val availableIds = displayedChannels.map { it.id }.toHashSet()
            if (focusedChannel?.id !in availableIds) {
                focusedChannel = null
            }
        } else {
            focusedChannel = null
        }
    }

    // Ferme le mini-lecteur hors de l'onglet Live ou si sa chaîne n'est plus affichée. An empty
    // list, as on return from the player before the category is loaded, keeps it.
    LaunchedEffect(currentTab, selectedCategory?.name, displayedChannels) {
        if (currentTab != StreamType.LIVE) {
            miniPlayerChannel = null
        } else {
            val availableIds = displayedChannels.map { it.id }.toHashSet()
            // The non-empty check is what keeps the preview alive while the list is still empty on
            // return from the player.
            if (displayedChannels.isNotEmpty() && miniPlayerChannel?.id !in availableIds) {
                miniPlayerChannel = null
            }
        }
    }

    // Charger épisodes série
    LaunchedEffect(activeSeries) {
        // Cleared on every start: a load cancelled by leaving the series never reaches the reset
        // at its end.
        isSeriesLoading = false
        // Nothing is loaded when no series is open or the series has no movieId; the loading flag
        // has already been cleared above.
        val series = activeSeries ?: return@LaunchedEffect
        val seriesId = series.movieId ?: return@LaunchedEffect
        // Captured so results that arrive after the user has left or switched series are dropped
        // instead of overwriting the newer state.
        val requestedSeriesId = series.id

        isSeriesLoading = true
        dynamicEpisodes = emptyList()
        // Takes the value of a src= parameter in the stream URL up to the next ampersand, e.g.
        // "...?src=abc&x=1" gives "abc"; null when the parameter is absent.
        val srcId = Regex("src=([^&]+)").find(series.streamUrl)?.groupValues?.get(1)

        repository.getSeriesSeasons(seriesId, srcId)
            .onSuccess { seasons ->
                val allEpisodes = mutableListOf<M3uChannel>()
                // Seasons are fetched one after another, and the loop stops at the first season
                // found after the user has moved to another series. A season whose episode call
                // fails is skipped without an error.
                for (season in seasons) {
                    if (activeSeries?.id != requestedSeriesId) break
                    // Each episode becomes an M3uChannel titled from season and episode numbers,
                    // e.g. season 2, episode 5 named "Pilot" gives "S2 E5 - Pilot", and reuses the
                    // series logo and group.
                    repository.getSeriesEpisodes(seriesId, season.seasonNum, srcId)
                        .onSuccess { episodes ->
                            allEpisodes.addAll(episodes.map { ep ->
                                M3uChannel(
                                    name = "S${season.seasonNum} E${ep.episodeNum} - ${ep.name}",
                                    logo = series.logo,
                                    group = series.group,
                                    streamUrl = repository.buildEpisodeStreamUrl(ep.cmd),
                                    type = StreamType.SERIES
                                )
                            })
                        }
                }
                // Episodes and the cleared error are published only if the same series is still
                // open.
                if (activeSeries?.id == requestedSeriesId) {
                    dynamicEpisodes = allEpisodes
                    errorMsg = null
                }
            }
            .onFailure {
                if (activeSeries?.id == requestedSeriesId) {
                    errorMsg = "Failed to load series: ${it.message}"
                }
            }
        isSeriesLoading = false
    }

    // ---- Back handler ----
    BackHandler(enabled = true) {
        // Back first closes an open series, then an open exit dialog, and otherwise opens the
        // dialog; it never leaves the screen by itself, so quitting goes only through the dialog's
        // confirm action.
        when {
            activeSeries != null -> {
                // Sortir du détail série
                activeSeries = null
                PlaybackState.savedSeries = null
                errorMsg = null
            }

            showExitDialog -> showExitDialog = false
            else -> showExitDialog = true
        }
    }

    // ========== UI ==========
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
    ) {
        // Three panes side by side: a 72 dp sidebar, a 220 dp category panel, and the main area
        // taking the remaining width.
        Row(
            modifier = Modifier.fillMaxSize()
        ) {
            // ======== SIDEBAR TABS (72dp) ========
            Column(
                modifier = Modifier
                    .width(72.dp)
                    .fillMaxHeight()
                    .background(BgSidebar)
                    .padding(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo FB2
                Text("FB", fontSize = 18.sp, fontWeight = FontWeight.Black, color = AccentColor)
                Text("2", fontSize = 14.sp, fontWeight = FontWeight.Black, color = AccentBright)

                Spacer(modifier = Modifier.height(24.dp))

                // Tab buttons
                listOf("TV" to StreamType.LIVE, "Film" to StreamType.VOD, "Serie" to StreamType.SERIES).forEach { (label, type) ->
                    val selected = currentTab == type
                    // Remembered per position in the forEach, so each of the three tabs keeps its
                    // own focus tracking across recompositions.
                    val interactionSource = remember { MutableInteractionSource() }
                    val focused by interactionSource.collectIsFocusedAsState()
                    Box(
                        modifier = Modifier
                            .padding(vertical = 6.dp)
                            .size(52.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .border(
                                if (focused) 2.dp else 0.dp,
                                if (focused) Color.White else Color.Transparent,
                                RoundedCornerShape(14.dp)
                            )
                            .background(
                                when {
                                    // Focus outranks selection, so a focused but unselected tab
                                    // shows full accent while the selected tab shows the dimmed
                                    // accent.
                                    focused -> AccentColor
                                    selected -> AccentColor.copy(alpha = 0.3f)
                                    else -> Color.Transparent
                                }
                            )
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                // A tab click resets every tab-scoped value. It also clears the
                                // saved category and series in PlaybackState, so the auto-select
                                // effect restores from the session's memory for the new tab rather
                                // than a name from the old one.
                                currentTab = type
                                PlaybackState.savedTab = type
                                PlaybackState.savedCategoryName = null
                                PlaybackState.savedSeries = null
                                searchQuery = ""
                                activeSeries = null
                                focusedChannel = null
                                miniPlayerChannel = null
                                errorMsg = null
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            label,
                            color = if (selected || focused) Color.White else TextDim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Weighted spacer pushes the reconnect and logout buttons to the bottom of the
                // sidebar.
                Spacer(modifier = Modifier.weight(1f))

                // Reconnect button
                val settingsInteraction = remember { MutableInteractionSource() }
                val settingsFocused by settingsInteraction.collectIsFocusedAsState()
                // Round reconnect button; focus gives it full accent and a white border, and a
                // click only calls onReconnect.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .border(
                            if (settingsFocused) 2.dp else 0.dp,
                            if (settingsFocused) Color.White else Color.Transparent,
                            CircleShape
                        )
                        .background(
                            if (settingsFocused) AccentColor else AccentColor.copy(alpha = 0.3f)
                        )
                        .clickable(
                            interactionSource = settingsInteraction,
                            indication = null
                        ) { onReconnect() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("R", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Disconnect button
                val disconnectInteraction = remember { MutableInteractionSource() }
                val disconnectFocused by disconnectInteraction.collectIsFocusedAsState()
                // Round logout button in the favourite colour; a click only calls onLogout.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .border(
                            if (disconnectFocused) 2.dp else 0.dp,
                            if (disconnectFocused) Color.White else Color.Transparent,
                            CircleShape
                        )
                        .background(
                            if (disconnectFocused) FavColor else Color(0x33FF6B6B)
                        )
                        .clickable(
                            interactionSource = disconnectInteraction,
                            indication = null
                        ) { onLogout() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("D", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(12.dp))
            }

            // ======== CATEGORIES PANEL (220dp) ========
            LazyColumn(
                modifier = Modifier
                    .width(220.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF101828))
                    .padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                item {
                    Text(
                        text = "Categories",
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }

                // SearchFieldItem returns a composable that is invoked at once; it gets the state
                // holder, not the value, so it can change the query.
                item { SearchFieldItem(searchQueryState)() }

                // Built once per list content pass with the state holders for selection, tab,
                // search, series, focus, preview and error, then invoked for each index.
                val categoryItem = HomeCategoryItem(
                    filteredCategories, selectedCategoryState, browsingSession, currentTabState, searchQueryState,
                    activeSeriesState, focusedChannelState, miniPlayerChannelState, errorMsgState
                )
                // Items are keyed by category name, so names must be unique within
                // filteredCategories, since Compose lazy lists reject duplicate keys.
                items(filteredCategories.size, key = { filteredCategories[it].name }) { index ->
                    categoryItem(this, index)
                }
            }

            // ======== MAIN CONTENT AREA ========
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                // Branch order matters. Loading with nothing to show prints the message after 700
                // ms and stays blank before that. An empty list outside a series shows a notice,
                // e.g. the query "xyz" with no match gives "Aucun resultat pour 'xyz'".
                when {
                    isLoading && allCategories.isEmpty() && showLoadingMessage -> {
                        Text(
                            text = "Chargement...",
                            color = Color.White,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    isLoading && allCategories.isEmpty() -> {
                        Spacer(modifier = Modifier)
                    }

                    // With a series open, an empty displayedChannels does not block the content,
                    // because episodes come from dynamicEpisodes.
                    displayedChannels.isEmpty() && activeSeries == null -> Text(
                        text = if (searchQuery.isNotEmpty()) "Aucun resultat pour '$searchQuery'" else "Aucun contenu dans cette categorie",
                        color = TextDim,
                        modifier = Modifier.align(Alignment.Center)
                    )

                    else -> Column(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Header avec retour si série
                        activeSeries?.let { series ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The header's back button does the same as the Back key's first
                                // branch: close the series, drop its saved copy and clear the
                                // error.
                                val backInteraction = remember { MutableInteractionSource() }
                                val backFocused by backInteraction.collectIsFocusedAsState()
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .border(
                                            if (backFocused) 2.dp else 0.dp,
                                            if (backFocused) Color.White else Color.Transparent,
                                            RoundedCornerShape(8.dp)
                                        )
                                        .background(if (backFocused) AccentColor else BgCard)
                                        .clickable(
                                            interactionSource = backInteraction,
                                            indication = null
                                        ) {
                                            activeSeries = null
                                            PlaybackState.savedSeries = null
                                            errorMsg = null
                                        }
                                        .padding(horizontal = 14.dp, vertical = 8.dp)
                                ) {
                                    Text("Retour", color = Color.White, fontWeight = FontWeight.Bold)
                                }

                                Spacer(modifier = Modifier.width(14.dp))

                                Text(
                                    series.name,
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }

                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        ) {
                            when {
                                // An error outranks both the episode loading text and the content.
                                // The elvis fallback is needed because a delegated var cannot be
                                // smart-cast to non-null.
                                errorMsg != null -> Text(
                                    text = errorMsg ?: "",
                                    color = FavColor,
                                    modifier = Modifier.align(Alignment.Center)
                                )

                                isSeriesLoading -> Text(
                                    text = "Chargement des episodes...",
                                    color = Color.White,
                                    modifier = Modifier.align(Alignment.Center)
                                )

                                else -> {
                                    // Episodes while a series is open, otherwise the category or
                                    // search results.
                                    val contentToRender = if (activeSeries != null) dynamicEpisodes else displayedChannels

                                    // Layout depends on the tab: a list plus optional preview for
                                    // TV, a poster grid for Film, and an episode or series grid
                                    // for Serie; any other StreamType draws nothing.
                                    when (currentTab) {
                                        StreamType.LIVE -> Row(
                                            modifier = Modifier.fillMaxSize()
                                        ) {
                                            LazyColumn(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .fillMaxHeight(),
                                                contentPadding = PaddingValues(12.dp),
                                                verticalArrangement = Arrangement.spacedBy(6.dp)
                                            ) {
                                                // The key combines URL, name and position, so a channel
                                                // repeated in the list still gets a distinct key.
                                                // The key of every item changes when items shift.
                                                val liveRow = LiveChannelItemContent(
                                                    contentToRender, focusedChannelState, miniPlayerChannelState,
                                                    currentTabState, selectedCategoryState, browsingSession,
                                                    onChannelSelected, lastNavigationTimeState
                                                )
                                                items(
                                                    contentToRender.size,
                                                    key = IndexedKey(ChannelKey, contentToRender)
                                                ) { index -> liveRow(this, index) }
                                            }

                                            // Aperçu de la chaîne en cours avec bouton favori
                                            miniPlayerChannel?.let { previewChannel ->
                                                Column(
                                                    modifier = Modifier
                                                        .width(320.dp)
                                                        .fillMaxHeight()
                                                        .background(Color(0xFF101828))
                                                        .padding(12.dp)
                                                ) {
                                                    Box(
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .aspectRatio(16f / 9f)
                                                            .clip(RoundedCornerShape(12.dp))
                                                            .border(2.dp, AccentColor, RoundedCornerShape(12.dp))
                                                            .background(Color.Black)
                                                    ) {
                                                        // Plays the preview channel inside the framed 16:9
                                                        // box; arguments are positional, so their order must
                                                        // match ExoPlayerScreen's parameter list.
                                                        ExoPlayerScreen(
                                                            previewChannel.streamUrl,
                                                            displayChannelName(previewChannel.name),
                                                            previewChannel,
                                                            {},
                                                            true,
                                                            authManager.bufferProfile,
                                                            authManager,
                                                            null
                                                        )
                                                    }

                                                    Spacer(modifier = Modifier.height(10.dp))

                                                    Text(
                                                        displayChannelName(previewChannel.name),
                                                        color = Color.White,
                                                        fontSize = 15.sp,
                                                        fontWeight = FontWeight.Bold,
                                                        overflow = TextOverflow.Ellipsis,
                                                        maxLines = 2
                                                    )

                                                    Spacer(modifier = Modifier.height(6.dp))

                                                    Text(
                                                        previewChannel.group,
                                                        color = AccentColor,
                                                        fontSize = 12.sp,
                                                        fontWeight = FontWeight.Medium
                                                    )

                                                    Spacer(modifier = Modifier.height(12.dp))

                                                    // Recomputed when the preview channel or
                                                    // favoritesVersion changes, so the button label
                                                    // flips right after a toggle.
                                                    val isFav = remember(previewChannel, favoritesVersion) {
                                                        authManager.isFavorite(previewChannel)
                                                    }
                                                    val favInteraction = remember { MutableInteractionSource() }
                                                    val favFocused by favInteraction.collectIsFocusedAsState()
                                                    Box(
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .clip(RoundedCornerShape(10.dp))
                                                            .border(
                                                                if (favFocused) 2.dp else 0.dp,
                                                                if (favFocused) Color.White else Color.Transparent,
                                                                RoundedCornerShape(10.dp)
                                                            )
                                                            .background(
                                                                if (isFav) FavColor.copy(alpha = 0.3f) else BgCard
                                                            )
                                                            .clickable(
                                                                interactionSource = favInteraction,
                                                                indication = null
                                                            ) {
                                                                // Bumping the counter after the toggle is what makes
                                                                // isFav, currentTabFavoriteIds and the favourites
                                                                // category re-read authManager; without it the
                                                                // screen would keep the old state.
                                                                authManager.toggleFavorite(previewChannel)
                                                                favoritesVersion++
                                                            }
                                                            .padding(vertical = 10.dp),
                                                        contentAlignment = Alignment.Center
                                                    ) {
                                                        Text(
                                                            if (isFav) "Retirer des Favoris" else "Ajouter aux Favoris",
                                                            color = if (isFav) FavColor else Color.White,
                                                            fontSize = 13.sp,
                                                            fontWeight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                            }
                                        }

                                        // Adaptive cells fit as many columns of at least 150 dp as
                                        // the width allows. E.g. 900 dp minus 32 dp padding leaves
                                        // 868 dp, and (868 + 12) / (150 + 12) gives 5 columns.
                                        StreamType.VOD -> LazyVerticalGrid(
                                            columns = GridCells.Adaptive(150.dp),
                                            modifier = Modifier.fillMaxSize(),
                                            contentPadding = PaddingValues(16.dp),
                                            verticalArrangement = Arrangement.spacedBy(12.dp),
                                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            val posterItem = GridChannelItemContent(
                                                contentToRender, focusedChannelState, browsingSession,
                                                onChannelSelected, lastNavigationTimeState, selectedCategoryState
                                            )
                                            items(
                                                contentToRender.size,
                                                key = GridItemKeyLambda(GridChannelKey, contentToRender)
                                            ) { index -> posterItem(this, index) }
                                        }

                                        // The Serie tab has two grids: wider 200 dp cells for the
                                        // open series' episodes, or 150 dp poster cells for the
                                        // series list.
                                        StreamType.SERIES -> if (activeSeries != null) {
                                            // Episodes de la série sélectionnée
                                            LazyVerticalGrid(
                                                columns = GridCells.Adaptive(200.dp),
                                                modifier = Modifier.fillMaxSize(),
                                                contentPadding = PaddingValues(16.dp),
                                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                                            ) {
                                                val episodeItem = EpisodeGridItem(
                                                    contentToRender, focusedChannelState, browsingSession,
                                                    onChannelSelected, lastNavigationTimeState, selectedCategoryState
                                                )
                                                items(
                                                    contentToRender.size,
                                                    key = EpisodeItemKeyLambda(EpisodeChannelKey, contentToRender)
                                                ) { index -> episodeItem(index) }
                                            }
                                        } else {
                                            // Liste des séries
                                            LazyVerticalGrid(
                                                columns = GridCells.Adaptive(150.dp),
                                                modifier = Modifier.fillMaxSize(),
                                                contentPadding = PaddingValues(16.dp),
                                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                                            ) {
                                                // Unlike the other builders, this one receives
                                                // activeSeriesState and errorMsgState and no
                                                // onChannelSelected.
                                                val seriesItem = PosterGridItem(
                                                    contentToRender, focusedChannelState, activeSeriesState, errorMsgState
                                                )
                                                items(
                                                    contentToRender.size,
                                                    key = PosterGridKeyLookup(PosterItemKey, contentToRender)
                                                ) { index -> seriesItem(index) }
                                            }
                                        }

                                        else -> {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---- Exit dialog ----
        if (showExitDialog) {
            // Tapping outside the dialog or pressing back while it is open hides it; confirm
            // receives the activity and the state holder.
            AlertDialog(
                onDismissRequest = { showExitDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = ExitDialogConfirmAction(activity, showExitDialogState)
                    ) {
                        Text("Quitter")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = ExitDialogDismissAction(showExitDialogState)
                    ) {
                        Text("Annuler")
                    }
                },
                title = { Text("Quitter l'application ?") },
                text = { Text("Voulez-vous vraiment quitter ?") }
            )
        }
    }
}

/**
 * One live channel row. Focus is reported through onFocus and the click through onClick. The white
 * border follows focus or isActive, while the background tint gives the mini-player channel
 * priority over a plain highlight.
 */
@Composable
internal fun LiveChannelRow(
    channel: M3uChannel,
    isActive: Boolean,
    isMiniPlaying: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Highlighted when the row has focus or is the active channel.
    val isHighlighted = isFocused || isActive
    val rowShape = RoundedCornerShape(10.dp)

    // Notify the caller whenever this row gains focus.
    LaunchedEffect(isFocused) {
        if (isFocused) onFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .border(if (isHighlighted) 2.dp else 0.dp, if (isHighlighted) Color.White else Color.Transparent, rowShape)
            .background(
                when {
                    // The mini-player tint wins over the focus tint, but the border still shows
                    // focus, so a playing row that has focus gets both.
                    isMiniPlaying -> AccentColor.copy(alpha = 0.25f)
                    isHighlighted -> AccentColor.copy(alpha = 0.15f)
                    else -> BgCard
                }
            )
            // No indication: focus feedback comes from the border and background above.
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = displayChannelName(channel.name),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = if (isHighlighted) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Badge shown while this channel plays in the mini player.
            if (isMiniPlaying) {
                Spacer(Modifier.width(10.dp))
                Box(
                    modifier = Modifier
                        .background(AccentBright, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text("EN COURS", color = BgDark, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}

/**
 * A 2:3 poster card that grows to 1.06 times its size when focused or active. It shows the logo,
 * cropped to fill the card, or a gradient with the first letter of the display name. The name sits
 * in a banner along the bottom, and focus is reported through onFocus.
 */
@Composable
internal fun PosterCard(
    channel: M3uChannel,
    isActive: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val focusedOrActive = isFocused || isActive
    // Animated between 1 and 1.06; scale comes before clip and border in the modifier chain, so
    // the border grows with the card.
    val scale by animateFloatAsState(if (focusedOrActive) 1.06f else 1f, label = "poster_scale")

    // Notify the caller whenever this card gains focus
    LaunchedEffect(isFocused) {
        if (isFocused) onFocus()
    }

    Box(
        modifier = Modifier
            .scale(scale)
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (focusedOrActive) 2.dp else 0.dp,
                color = if (focusedOrActive) Color.White else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .background(BgCard)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // Poster artwork when the channel has a logo
        if (!channel.logo.isNullOrBlank()) {
            // The request is rebuilt only when the logo URL changes, and its 420 by 630 size
            // matches the card's 2:3 ratio.
            val poster = remember(channel.logo) {
                ImageRequest.Builder(context)
                    .data(channel.logo)
                    .size(420, 630)
                    .crossfade(false)
                    .build()
            }
            AsyncImage(
                model = poster,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // No logo: gradient placeholder with the channel's first letter
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(listOf(Color(0xFF1A3353), Color(0xFF0B1929)))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Placeholder letter from the display name, e.g. "  alpha film" trims to "alpha
                // film" and shows "A".
                Text(
                    displayChannelName(channel.name).take(1).uppercase(),
                    color = AccentColor.copy(alpha = 0.4f),
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Bottom banner with the channel name
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color(0xEE0A0E1A)))
                )
                .padding(horizontal = 8.dp, vertical = 8.dp)
        ) {
            Text(
                text = displayChannelName(channel.name),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

// ---------------------------------------------------------------------------
// EpisodeCard: 16:9 channel card with the logo (or a gradient fallback) and a
// name overlay along the bottom edge
// ---------------------------------------------------------------------------

@Composable
internal fun EpisodeCard(
    channel: M3uChannel,
    isActive: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Focus or isActive gives the white border, a light accent tint and a 1.04 scale, slightly
    // smaller than the poster card's.
    val highlighted = isFocused || isActive
    val scale by animateFloatAsState(
        targetValue = if (highlighted) 1.04f else 1f,
        label = "ep_scale"
    )

    LaunchedEffect(isFocused) {
        if (isFocused) onFocus()
    }

    val shape = RoundedCornerShape(10.dp)

    Box(
        modifier = Modifier
            .scale(scale)
            .aspectRatio(16f / 9f)
            .clip(shape)
            .border(
                width = if (highlighted) 2.dp else 0.dp,
                color = if (highlighted) Color.White else Color.Transparent,
                shape = shape
            )
            .background(
                if (highlighted) AccentColor.copy(alpha = 0.15f) else BgCard
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        // Logo fills the card; ContentScale.Fit scales it without cropping
        channel.logo?.takeIf { it.isNotBlank() }?.let { url ->
            val logoRequest = remember(url) {
                // The URL is read again from channel.logo, which is the same non-blank string
                // captured as url; the 360 by 200 size is close to the card's 16:9 ratio.
                ImageRequest.Builder(context)
                    .data(channel.logo)
                    .size(360, 200)
                    .crossfade(false)
                    .build()
            }
            AsyncImage(
                model = logoRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } ?: run {
            // Fallback: gradient + channel name when no logo
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF1B3044), Color(0xFF0D1B2A))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Unlike PosterCard, the fallback shows the full display name, so without a logo
                // the name appears both here and in the bottom banner.
                Text(
                    text = displayChannelName(channel.name),
                    color = Color(0xFF5588AA),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color(0xEE0A0E1A)
                        )
                    )
                )
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(
                text = displayChannelName(channel.name),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// Turns URL-like channel names into a readable slug; keeps the original otherwise
private fun displayChannelName(rawName: String): String {
    val trimmed = rawName.trim()
    // An empty or whitespace-only name is shown as "Unknown".
    if (trimmed.isBlank()) return "Unknown"
    // substringAfterLast returns the whole string when the delimiter is absent, so a name without
    // either scheme passes through both calls unchanged.
    val protocolStripped = trimmed
        .substringAfterLast("http://")
        .substringAfterLast("https://")
    val slugLike = protocolStripped
        .substringAfterLast('/')
        .substringBefore('?')
        .substringBefore('#')
        .replace("_", " ")
        .replace("-", " ")
        .trim()
    // The slug is used only when it is strictly shorter than the trimmed name. Replacing
    // underscores and dashes keeps the length, so "Sport-24" stays "Sport-24", while "News/Sport"
    // is cut to "Sport".
    return if (slugLike.isNotBlank() && slugLike.length < trimmed.length) slugLike else trimmed
}
