/*
 * Wraps a dialog-showing callback and passes each InfoDialogs value it receives straight through
 * to it.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.ui.dialogs.InfoDialogs

internal class InfoDialogsForwarder(
    private val showInfoDialogs: (InfoDialogs) -> Unit
) : Function1<InfoDialogs, Unit> {
    override fun invoke(infoDialog: InfoDialogs) {
        showInfoDialogs.invoke(infoDialog)
    }
}
