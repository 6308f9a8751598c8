/*
 * When invoked, passes the value currently held in the shared local sensitivity state to the
 * setter. The state is read at that moment, not when the action is built.
 */
package com.t4a.guitartuner.ui.settingsMenu

import androidx.compose.runtime.MutableIntState

internal class SensitivityResetAction(
    private val setSensitivity: (Int) -> Unit,
    private val localSensitivity: MutableIntState,
) : () -> Unit {
    override fun invoke() = setSensitivity(localSensitivity.intValue)
}
