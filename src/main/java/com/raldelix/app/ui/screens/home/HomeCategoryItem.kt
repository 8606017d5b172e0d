/*
 * Draws one row of a lazy category list. It reads the category at the given index, works out
 * whether the row is selected, the favorites row or focused, and styles a fixed-height rounded box
 * from those flags. Focus comes from a remembered interaction source that the click handler also
 * uses. A click runs a CategorySelectAction, built fresh on each composition from this category
 * and all the shared screen states the class holds. The class itself only reads those states and
 * never writes them.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.ui.session.BrowsingSessionViewModel

internal class HomeCategoryItem(
    private val items: List<M3uCategory>,
    private val selectedCategoryState: MutableState<M3uCategory?>,
    private val browsingSession: BrowsingSessionViewModel,
    private val currentTabState: MutableState<StreamType>,
    private val searchQueryState: MutableState<String>,
    private val activeSeriesState: MutableState<M3uChannel?>,
    private val focusedChannelState: MutableState<M3uChannel?>,
    private val miniPlayerChannelState: MutableState<M3uChannel?>,
    private val errorMsgState: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val cat = items[index]
        // Selection is matched by name, not by object, so a rebuilt category with the same name
        // still shows as selected. When nothing is selected, no row matches.
        val isSelected = cat.name == selectedCategoryState.value?.name
        // The favorites row is found only by its name being FAVORITES_CATEGORY_NAME.
        val isFav = cat.name == FAVORITES_CATEGORY_NAME
        // The source is remembered so it survives recomposition. A new source each time would lose
        // the focus state collected from it.
        val interactionSource = remember { MutableInteractionSource() }
        // This value becomes true while the clickable below holds focus, because both use the same
        // source.
        val isFocused by interactionSource.collectIsFocusedAsState()
        // Unfocused rows get a zero-width, transparent border. Because indication is null, the
        // border and background are the only focus and press feedback.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 3.dp)
                .height(44.dp) 
                .clip(RoundedCornerShape(10.dp))
                .border(if (isFocused) 2.dp else 0.dp, if (isFocused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
                .background(
                    when {
                        // The order of these cases sets priority: focus beats selection, and
                        // selection beats favorites. For example, a focused favorites row that is
                        // also selected gets the full AccentColor.
                        isFocused   -> AccentColor
                        isSelected  -> AccentColor.copy(alpha = 0.25f)
                        isFav       -> FavColor.copy(alpha = 0.15f)
                        else        -> Color.Transparent
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = CategorySelectAction(
                        category = cat,
                        browsingSession = browsingSession,
                        selectedCategory = selectedCategoryState,
                        currentTab = currentTabState,
                        searchQuery = searchQueryState,
                        activeSeries = activeSeriesState,
                        focusedChannel = focusedChannelState,
                        miniPlayerChannel = miniPlayerChannelState,
                        errorMsg = errorMsgState
                    )
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            // A favorites row that is neither selected nor focused uses FavColor. Selected or
            // focused rows use white, and all other rows use 0xFFCCDDEE. Text is bold only when
            // the row is selected.
            Text(
                text = cat.name,
                modifier = Modifier.padding(horizontal = 12.dp),
                color = if (isFav && !isSelected && !isFocused) FavColor else if (isSelected || isFocused) Color.White else Color(0xFFCCDDEE),
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
