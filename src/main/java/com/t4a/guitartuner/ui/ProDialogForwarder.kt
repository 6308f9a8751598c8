/*
 * Wraps the pro-dialog action and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class ProDialogForwarder(private val showProDialog: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        showProDialog.invoke()
    }
}
