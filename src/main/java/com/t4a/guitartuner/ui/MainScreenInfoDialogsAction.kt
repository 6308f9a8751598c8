/*
 * Function object that takes any InfoDialogs value and does nothing with it.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.ui.dialogs.InfoDialogs

internal object MainScreenInfoDialogsAction : (InfoDialogs) -> Unit {
    override fun invoke(it: InfoDialogs) {}
}
