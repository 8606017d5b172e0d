/*
 * Dismiss handler for the exit dialog that only clears its visibility flag.
 */
package com.raldelix.app.ui.screens.home

import androidx.compose.runtime.MutableState

internal class ExitDialogDismissAction(
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
    }
}
