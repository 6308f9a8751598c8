/*
 * Each call passes InfoDialogs.ReferenceFrequency to the supplied showInfoDialog function to
 * choose which info dialog opens.
 */
package com.t4a.guitartuner.ui.settingsMenu

import com.t4a.guitartuner.ui.dialogs.InfoDialogs

internal class ShowFrequencyInfoAction(
    private val showInfoDialog: (InfoDialogs) -> Unit,
) : () -> Unit {
    override fun invoke() = showInfoDialog(InfoDialogs.ReferenceFrequency)
}
