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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.raldelix.app.data.api.M3uChannel

internal val AccentColor = Color(0xFF00B4D8)
private val BgCard = Color(0xFF162032)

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
    // The same source is passed to clickable, so its focus state drives the highlight. Indication
    // is null because the card draws its own highlight.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // An active card stays enlarged and outlined even after focus moves away.
    val highlighted = isFocused || isActive
    val scale by animateFloatAsState(
        targetValue = if (highlighted) 1.04f else 1f,
        label = "ep_scale"
    )

    // Keyed on isFocused, so onFocus runs only when focus is gained, and again on each new gain.
    // Losing focus does nothing.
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
                // Decoding is capped at 360x200 and the request is rebuilt only when the url
                // changes.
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

        // Drawn after the logo so the name sits on top. The dark gradient keeps the white text
        // readable over bright logos.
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
    // Blank or whitespace-only names show "Unknown" rather than an empty label.
    if (trimmed.isBlank()) return "Unknown"
    // substringAfterLast returns the whole string when the delimiter is missing, so names without
    // a scheme are left as they are.
    val protocolStripped = trimmed
        .substringAfterLast("http://")
        .substringAfterLast("https://")
    // Keeps only the last path segment, drops any query and fragment, then turns '_' and '-' into
    // spaces. A name with no '/' passes through whole.
    val slugLike = protocolStripped
        .substringAfterLast('/')
        .substringBefore('?')
        .substringBefore('#')
        .replace("_", " ")
        .replace("-", " ")
        .trim()
    return if (slugLike.isNotBlank() && slugLike.length < trimmed.length) slugLike else trimmed
}
