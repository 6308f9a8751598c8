/*
 * Wraps the debug-screen callback as a zero-argument function that passes on each call.
 */
package com.t4a.guitartuner.ui.settingsMenu

internal class ShowDebugScreenAction(
    private val showDebugScreen: () -> Unit,
) : () -> Unit {
    override fun invoke() = showDebugScreen()
}
