/*
 * Ignores the Boolean it receives and calls the left-handed toggle on every invocation.
 */
package com.t4a.guitartuner.ui.settingsMenu

internal class ToggleLeftHandedListener(
    private val toggleLeftHandedMode: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = toggleLeftHandedMode()
}
