package com.raldelix.app.ui.screens.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.raldelix.app.data.api.M3uChannel

private val AccentColor = Color(0xFF00B4D8)
private val BgCard = Color(0xFF162032)

@Composable
private fun PosterCard(
    channel: M3uChannel,
    isActive: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // The same source is passed to clickable below, so focus on the clickable is what drives
    // isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // isActive keeps the highlight on while focus is on another card.
    val focusedOrActive = isFocused || isActive
    // scale does not change layout size, so at 1.06 the card draws over its neighbours instead of
    // pushing them.
    val scale by animateFloatAsState(if (focusedOrActive) 1.06f else 1f, label = "poster_scale")

    // Notify the caller whenever this card gains focus
    LaunchedEffect(isFocused) {
        // The effect restarts each time isFocused changes, so onFocus runs once per focus gain;
        // losing focus restarts it without calling anything.
        if (isFocused) onFocus()
    }

    // Scale comes first so the border scales with the card, and the clip comes before the
    // background so the corners stay rounded.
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
            // Keyed on the logo, so the request is rebuilt only when the logo changes, not on
            // every recomposition. 420x630 keeps the card's 2:3 ratio.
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
                // An empty display name gives an empty string here, so no letter is drawn.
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
