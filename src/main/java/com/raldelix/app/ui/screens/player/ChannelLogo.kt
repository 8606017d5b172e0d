/*
 * Draws a rounded, tinted box that shows either a channel's logo image, loaded by Coil, or a
 * single-letter placeholder.
 */
package com.raldelix.app.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The channel's logo, or the first letter of its name when it has none. */
@Composable
fun ChannelLogo(
    logoUrl: String?,
    channelName: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFF1B3044)),
        contentAlignment = Alignment.Center,
    ) {
        // Null, empty and whitespace-only URLs all fall back to the letter.
        if (!logoUrl.isNullOrBlank()) {
            // The image fits inside the box and keeps its proportions, and the channel name serves
            // as its content description.
            AsyncImage(
                model = logoUrl,
                contentDescription = channelName,
                contentScale = ContentScale.Fit,
            )
        } else {
            // The name is trimmed before its first character is taken, so "  sport" shows "S". An
            // empty or blank name shows no letter.
            Text(
                text = channelName.trim().take(1).uppercase(),
                color = Color(0xFF00B4D8),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
