/*
 * Wraps the pro-dialog action and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class NestedProDialogForwarder(
    private val showProDialog: () -> Unit
) : () -> Unit {
    override fun invoke() {
        showProDialog.invoke()
    }
}
