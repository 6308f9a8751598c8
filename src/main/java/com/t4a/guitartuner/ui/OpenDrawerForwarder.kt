/*
 * Wraps the drawer-opening action and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class OpenDrawerForwarder(
    private val openDrawer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        openDrawer.invoke()
    }
}
