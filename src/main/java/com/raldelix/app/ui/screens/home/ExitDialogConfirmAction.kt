/*
 * Confirm handler for the exit dialog that hides the dialog, then finishes the activity when one
 * is present.
 */
package com.raldelix.app.ui.screens.home

import android.app.Activity

import androidx.compose.runtime.MutableState

internal class ExitDialogConfirmAction(
    private val activity: Activity?,
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        activity?.finish()
    }
}
