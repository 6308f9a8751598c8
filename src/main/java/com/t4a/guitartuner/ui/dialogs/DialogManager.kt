/*
 * Composes each dialog whose flag the caller sets and hands it the matching hide callback, so
 * dismissal updates the caller's state; the checks are independent, so several dialogs can show at
 * once.
 */
package com.t4a.guitartuner.ui.dialogs

import androidx.compose.runtime.Composable

@Composable
fun DialogManager(
    shouldShowProDialog: Boolean = false,
    shouldShowRateDialog: Boolean = false,
    shouldShowInfoDialog: InfoDialogs? = null,
    shouldShowDebugScreen: Boolean = false,
    hideInfoDialog: () -> Unit,
    hideProDialog: () -> Unit,
    hideRateDialog: () -> Unit,
    hideDebugScreen: () -> Unit
) {

    // A non-null value both turns this dialog on and selects its title and text.
    if (shouldShowInfoDialog != null)
        InfoDialog(
            dialogs = shouldShowInfoDialog,
            onDismissRequest = hideInfoDialog
        )

    if (shouldShowDebugScreen)
        DebugDialog(hideDebugScreen)

    if (shouldShowProDialog)
        ProDialog(
            hideDialog = hideProDialog
        )

    if (shouldShowRateDialog)
        RateDialog(
            hideDialog = hideRateDialog
        )
}
