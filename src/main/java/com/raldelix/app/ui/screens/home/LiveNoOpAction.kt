/*
 * Callback that does nothing when invoked, for places that need an empty action.
 */
package com.raldelix.app.ui.screens.home

internal object LiveNoOpAction : () -> Unit {
    override fun invoke() {}
}
