/*
 * Accepts any InfoDialogs value and returns Unit with no other effect.
 */
package com.t4a.guitartuner.ui.settingsMenu

import com.t4a.guitartuner.ui.dialogs.InfoDialogs

internal object InfoDialogSelectedListener : (InfoDialogs) -> Unit {
    override fun invoke(it: InfoDialogs) = Unit
}
