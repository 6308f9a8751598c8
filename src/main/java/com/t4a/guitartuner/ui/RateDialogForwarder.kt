/*
 * Wraps the rate-dialog action and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class RateDialogForwarder(private val showRateDialog: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        showRateDialog.invoke()
    }
}
