/*
 * Wraps the left-handed mode toggle and calls it when invoked.
 */
package com.t4a.guitartuner.ui

internal class LeftHandedToggleForwarder(
    private val toggleLeftHandedMode: () -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleLeftHandedMode.invoke()
    }
}
