/*
 * Turns a category into a lazy sequence over its channels, for use wherever a category-to-channels
 * selector is expected.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel

internal object CategoryChannelSequence : (M3uCategory) -> Sequence<M3uChannel> {
    override fun invoke(category: M3uCategory): Sequence<M3uChannel> = category.channels.asSequence()
}
