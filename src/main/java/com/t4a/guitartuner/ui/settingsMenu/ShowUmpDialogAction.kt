/*
 * Passes each invocation to the supplied showUmpDialog function and adds no logic of its own.
 */
package com.t4a.guitartuner.ui.settingsMenu

internal class ShowUmpDialogAction(
    private val showUmpDialog: () -> Unit,
) : () -> Unit {
    override fun invoke() = showUmpDialog()
}
