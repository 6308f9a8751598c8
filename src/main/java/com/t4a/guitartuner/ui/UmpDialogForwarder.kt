/*
 * Wraps the UMP dialog action and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class UmpDialogForwarder(private val showUmpDialog: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        showUmpDialog.invoke()
    }
}
