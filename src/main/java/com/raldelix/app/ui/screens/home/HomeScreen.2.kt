package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.raldelix.app.data.api.M3uChannel

private val BgDark = Color(0xFF0A0E1A)
private val BgCard = Color(0xFF162032)
private val AccentColor = Color(0xFF00B4D8)
private val AccentBright = Color(0xFF00E5FF)

@Composable
private fun LiveChannelRow(
    channel: M3uChannel,
    isActive: Boolean,
    isMiniPlaying: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // The source is remembered so the same instance feeds both the focus state and clickable
    // across recompositions. A new one each time would reset isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Highlighted when the row has focus or is the active channel.
    val isHighlighted = isFocused || isActive
    val rowShape = RoundedCornerShape(10.dp)

    // Notify the caller whenever this row gains focus.
    LaunchedEffect(isFocused) {
        // Losing focus also restarts the effect, but it calls nothing.
        if (isFocused) onFocus()
    }

    // The clip comes before the border and background, so the tint is drawn only inside the
    // rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .border(if (isHighlighted) 2.dp else 0.dp, if (isHighlighted) Color.White else Color.Transparent, rowShape)
            .background(
                when {
                    // The mini-player check comes first, so a playing row keeps the stronger 0.25
                    // tint even while it is focused or active, which would otherwise give 0.15.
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
            // The weight takes the width left after the badge, so a long name is cut with an
            // ellipsis instead of pushing the badge out.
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
