/*
 * Shows a full-screen or mini player around ExoPlayerScreen and, for live streams, adds channel
 * zapping and a pickable channel list driven by remote keys. The live channel list comes from a
 * snapshot kept in PlaybackState or, failing that, from categories loaded through
 * PlaylistRepository. Remote keys arrive by two routes, the player's onKeyEvent callback and the
 * PlaybackState.fullScreenKeyHandler installed here, and both end in handleRemoteKey. Switching
 * channels writes the new channel back to PlaybackState, and the active channel state then feeds
 * new URL and name values to the player.
 */
package com.raldelix.app.ui.screens.player

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.data.repository.PlaylistRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live-only features depend on the active channel's type being StreamType.LIVE; other types just
 * play with a plain back action. The explicit channel argument wins over
 * PlaybackState.currentChannel when seeding the active channel.
 */
@Composable
fun PlayerScreen(
    streamUrl: String?,
    channelName: String,
    authManager: AuthManager,
    repository: PlaylistRepository,
    onBack: () -> Unit,
    channel: M3uChannel? = null,
    isMiniPlayer: Boolean = false
) {
    val context = LocalContext.current
    // Remembered once so volume key presses reuse one system service handle.
    val audioManager = remember {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // The mini player returns before any live-list state is created, passing a no-op back action
    // and no key handler, so it never zaps or shows the overlay.
    if (isMiniPlayer) {
        ExoPlayerScreen(
            streamUrl = streamUrl,
            channelName = channelName,
            channel = channel,
            onBack = { },
            isMiniPlayer = true,
            bufferProfile = authManager.bufferProfile,
            authManager = authManager,
            onKeyEvent = null,
        )
        return
    }

    val scope = rememberCoroutineScope()

    val activeChannelState = remember {
        mutableStateOf(channel ?: PlaybackState.currentChannel)
    }

    val categoriesState = remember { mutableStateOf<List<M3uCategory>>(emptyList()) }
    val currentCategoryName = PlaybackState.savedCategoryName
    // Read only on first composition, so later changes to the shared snapshot do not reach this
    // screen until it is recreated.
    val currentCategoryChannelsSnapshot = remember { PlaybackState.currentLiveCategoryChannels }

    // Recomputed when loaded categories, the saved category name or the active channel's group
    // change; the snapshot key stays fixed because it is remembered.
    val liveChannels = remember(
        currentCategoryChannelsSnapshot,
        categoriesState.value,
        currentCategoryName,
        activeChannelState.value?.group,
    ) {
        val snapshot = currentCategoryChannelsSnapshot
        // A non-empty snapshot wins outright; otherwise the channels come from the category
        // matching the saved name, then from the one matching the active channel's group, and last
        // from all categories joined together. Each path drops repeated channel ids.
        if (snapshot.isNotEmpty()) {
            snapshot.distinctBy { it.id }
        } else {
            val allCategories = categoriesState.value
            val fromSavedCategory = currentCategoryName
                ?.let { categoryName -> allCategories.firstOrNull { it.name == categoryName }?.channels }
            val fromCurrentChannelGroup = activeChannelState.value?.group
                ?.let { group -> allCategories.firstOrNull { it.name == group }?.channels }
            (fromSavedCategory
                ?: fromCurrentChannelGroup
                ?: allCategories.flatMap { it.channels })
                .distinctBy { it.id }
        }
    }

    // Holds the playing channel's position in liveChannels, while selectedIndexState holds the
    // overlay highlight; -1 means not yet resolved.
    val indexState = remember { mutableIntStateOf(-1) }
    val selectedIndexState = remember { mutableIntStateOf(-1) }
    val isOverlayVisible = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val isLiveChannel = activeChannelState.value?.type == StreamType.LIVE

    // For non-live content back always leaves; for live content the first back only closes an open
    // overlay.
    BackHandler {
        if (!isLiveChannel) {
            onBack()
        } else if (isOverlayVisible.value) {
            isOverlayVisible.value = false
        } else {
            onBack()
        }
    }

    // Loads categories only for live playback without a saved snapshot. A cached load that may
    // expire is tried first, and only an empty result forces a fresh load; both run off the main
    // thread. Non-live categories are dropped.
    LaunchedEffect(isLiveChannel) {
        if (!isLiveChannel) return@LaunchedEffect
        if (PlaybackState.currentLiveCategoryChannels.isNotEmpty()) return@LaunchedEffect

        val loadedCategories = withContext(Dispatchers.IO) {
            repository.loadLiveCategories(force = false, autoExpireCache = true)
                .ifEmpty { repository.loadLiveCategories(force = true, autoExpireCache = false) }
        }
        categoriesState.value = loadedCategories.filter { it.type == StreamType.LIVE }
    }

    // Reruns when the list or the active channel changes, placing both indexes on the playing
    // channel; if it is missing from the list, position 0 is used instead.
    LaunchedEffect(liveChannels, activeChannelState.value?.id) {
        if (!isLiveChannel || liveChannels.isEmpty()) return@LaunchedEffect

        val activeChannelId = activeChannelState.value?.id ?: return@LaunchedEffect
        val playingIndex = liveChannels.indexOfFirst { it.id == activeChannelId }
        indexState.intValue = if (playingIndex >= 0) playingIndex else 0

        selectedIndexState.intValue = indexState.intValue
    }

    // The active channel's URL and name take priority, falling back to the screen arguments when
    // no channel is known.
    val currentStreamUrl = activeChannelState.value?.streamUrl ?: streamUrl
    val currentChannelName = activeChannelState.value?.name ?: channelName

    // Wraps any index into range with mod, so from index 4 in a 5-channel list, +1 gives 5.mod(5)
    // = 0, and from 0, -1 gives 4. It updates PlaybackState, the active channel and both indexes
    // together.
    fun playChannelAt(index: Int) {
        if (!isLiveChannel || liveChannels.isEmpty()) return
        val normalized = index.mod(liveChannels.size)
        val targetChannel = liveChannels[normalized]
        PlaybackState.currentChannel = targetChannel
        activeChannelState.value = targetChannel
        indexState.intValue = normalized
        selectedIndexState.intValue = normalized
        // Stores the current list as the shared snapshot only if none exists yet, so a later
        // screen can reuse it without reloading.
        if (PlaybackState.currentLiveCategoryChannels.isEmpty()) {
            PlaybackState.saveLiveCategorySnapshot(currentCategoryName, liveChannels)
        }
    }

    // Moves only the overlay highlight and never changes what is playing. Starts from the
    // highlight, or from the playing index clamped to 0 when there is none. With 10 channels and
    // the highlight on 9, a delta of 1 wraps to 0 and scrolls the list there.
    fun moveOverlaySelection(delta: Int) {
        if (!isLiveChannel || !isOverlayVisible.value || liveChannels.isEmpty()) return
        val size = liveChannels.size
        val from = if (selectedIndexState.intValue >= 0) selectedIndexState.intValue else indexState.intValue.coerceAtLeast(0)
        val target = (from + delta).mod(size)
        selectedIndexState.intValue = target
        scope.launch {
            listState.animateScrollToItem(target)
        }
    }

    // Returns true when a key was consumed; every key is refused for non-live content so the
    // player can handle it.
    fun handleRemoteKey(keyCode: Int): Boolean {
        if (!isLiveChannel) return false
        return when (keyCode) {
            // Left and right on the D-pad change music-stream volume and show the system volume UI
            // instead of seeking.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI,
                )
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI,
                )
                true
            }
            // With the overlay open these keys move the highlight up; otherwise they play the next
            // index.
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_CHANNEL_UP,
            -> {
                if (isOverlayVisible.value) moveOverlaySelection(-1) else playChannelAt(indexState.intValue + 1)
                true
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_CHANNEL_DOWN,
            -> {
                if (isOverlayVisible.value) moveOverlaySelection(1) else playChannelAt(indexState.intValue - 1)
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (isOverlayVisible.value) {
                    moveOverlaySelection(-1)
                } else {
                    playChannelAt(indexState.intValue + 1)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (isOverlayVisible.value) {
                    moveOverlaySelection(1)
                } else {
                    playChannelAt(indexState.intValue - 1)
                }
                true
            }
            // Closes the overlay if open, otherwise leaves the screen.
            KeyEvent.KEYCODE_BACK -> {
                if (isOverlayVisible.value) {
                    isOverlayVisible.value = false
                } else {
                    onBack()
                }
                true
            }
            // Confirm is two-step: first press opens the overlay with the highlight on the playing
            // channel and jumps the list there; second press plays the highlighted channel and
            // closes the overlay.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> {
                if (isOverlayVisible.value) {
                    val targetIndex = selectedIndexState.intValue.coerceAtLeast(0)
                    playChannelAt(targetIndex)
                    isOverlayVisible.value = false
                } else {
                    isOverlayVisible.value = true
                    selectedIndexState.intValue = indexState.intValue.coerceAtLeast(0)
                    scope.launch {
                        listState.scrollToItem(selectedIndexState.intValue)
                    }
                }
                true
            }
            else -> false
        }
    }

    // Reinstalled after every composition so the shared handler always captures the latest state
    // and callbacks; it is cleared for non-live content.
    SideEffect {
        PlaybackState.fullScreenKeyHandler = if (isLiveChannel) {
            { keyCode ->
                if (keyCode == KeyEvent.KEYCODE_BACK && !isOverlayVisible.value) {
                    onBack()
                    true
                } else {
                    handleRemoteKey(keyCode)
                }
            }
        } else {
            null
        }
    }

    // Clears the shared handler when the screen leaves composition or the live flag changes, so no
    // stale handler keeps reacting to keys.
    DisposableEffect(isLiveChannel) {
        onDispose {
            PlaybackState.fullScreenKeyHandler = null
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        ExoPlayerScreen(
            streamUrl = currentStreamUrl,
            channelName = currentChannelName,
            channel = activeChannelState.value,
            onBack = onBack,
            isMiniPlayer = false,
            bufferProfile = authManager.bufferProfile,
            authManager = authManager,
            onKeyEvent = { keyCode -> handleRemoteKey(keyCode) },
        )

        // The overlay draws over the player only for live content with a non-empty list and while
        // opened by confirm.
        if (isLiveChannel && isOverlayVisible.value && liveChannels.isNotEmpty()) {
            LiveChannelOverlay(
                channels = liveChannels,
                selectedIndex = selectedIndexState.intValue.coerceAtLeast(0),
                listState = listState,
            )
        }
    }
}

/**
 * Stateless list of channels; the caller owns the scroll state and the highlighted position, so
 * key handling can scroll it.
 */
@Composable
private fun LiveChannelOverlay(
    channels: List<M3uChannel>,
    selectedIndex: Int,
    listState: LazyListState,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x22000000)),
    ) {
        LazyColumn(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 18.dp, top = 24.dp, bottom = 24.dp)
                .width(420.dp)
                .fillMaxHeight()
                .background(Color(0xCC0D1B2A), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF00B4D8).copy(alpha = 0.3f), RoundedCornerShape(18.dp)),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A header row sits before the channels, so list item positions are offset by one from
            // channel positions.
            item {
                Text(
                    text = "تغيير القناة",
                    color = Color.White,
                    fontSize = 18.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Keys combine position and id, so each row key stays unique even if two channels
            // shared an id.
            itemsIndexed(channels, key = { index, channel -> "$index:${channel.id}" }) { index, channel ->
                val isSelected = index == selectedIndex
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) Color(0xFF1B2838) else Color(0x99111111))
                        .border(1.dp, if (isSelected) Color(0xFF66C0F4) else Color.Transparent, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChannelLogo(
                        logoUrl = channel.logo,
                        channelName = channel.name,
                        modifier = Modifier.size(36.dp),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = channel.name,
                            color = Color.White,
                            fontSize = 18.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The group line is shown only when the channel has a non-blank group.
                        if (channel.group.isNotBlank()) {
                            Text(
                                text = channel.group,
                                color = Color(0xFFA9A9A9),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
