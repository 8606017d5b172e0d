/*
 * Adapts a span function that needs the channel into the index-only span callback a lazy grid
 * expects. It looks up items[index] and passes the scope, the index and that channel through.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.raldelix.app.data.api.M3uChannel

internal class EpisodeGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, M3uChannel) -> GridItemSpan,
    private val items: List<M3uChannel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scopeParam: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scopeParam, index, items[index])
}
