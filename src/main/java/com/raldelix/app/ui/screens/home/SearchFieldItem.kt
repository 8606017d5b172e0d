/*
 * Draws a single-line search box whose text comes from the shared searchQuery state, and writes
 * every edit straight back to it, so any reader of that state sees the new filter. Focus changes
 * are copied into a remembered isSearchFocused flag. The field uses a fixed dark palette, with
 * AccentColor on the focused outline.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SearchFieldItem(private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke() {
    // remember keeps this flag across recompositions; it starts false and only onFocusChanged
    // changes it.
    val isSearchFocused = remember { mutableStateOf(false) }
    val value = searchQuery.value
    val modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).onFocusChanged { focus -> isSearchFocused.value = focus.isFocused }
    val colors = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = Color(0xFF1B2838),
        unfocusedContainerColor = Color(0xFF1B2838),
        focusedIndicatorColor = AccentColor,
        unfocusedIndicatorColor = Color(0xFF334455)
    )
    val outlinedTextFieldShape = RoundedCornerShape(10.dp)
    OutlinedTextField(
        value = value,
        onValueChange = { searchQuery.value = it },
        modifier = modifier,
        placeholder = { Text("Search") },
        singleLine = true,
        shape = outlinedTextFieldShape,
        colors = colors
    )
}
}
