package com.raldelix.app.ui.screens.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.raldelix.app.data.api.M3uChannel

/**
 * Copy of the lambda passed to the `span` argument of itemsIndexed(), invoked
 * with the item index.
 */
class GridItemSpanLambda(
    private val span: Function3<LazyGridItemSpanScope, Int, M3uChannel, GridItemSpan>,
    private val items: List<M3uChannel>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The item is read before span runs, so an out-of-range index throws without calling span.
        return span(scope, index, items[index])
    }
}
