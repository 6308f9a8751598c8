/*
 * Ignores the Boolean it receives and calls the additional-info toggle callback on every
 * invocation.
 */
package com.t4a.guitartuner.ui.settingsMenu

internal class ToggleAdditionalInfoListener(
    private val toggleShowAdditionalInfo: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = toggleShowAdditionalInfo()
}
