/*
 * Returns a category's name as an untyped value when invoked.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uCategory

class CategoryNameSelector : Function1<M3uCategory, Any?> {
    override fun invoke(category: M3uCategory): Any? {
    return category.name
}
}
