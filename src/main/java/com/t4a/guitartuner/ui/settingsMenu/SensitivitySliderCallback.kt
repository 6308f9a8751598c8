/*
 * Stores each slider Float, rounded to the nearest Int, in the shared local sensitivity state
 * without calling any setter. SensitivityResetAction reads that same state.
 */
package com.t4a.guitartuner.ui.settingsMenu

import androidx.compose.runtime.MutableIntState

import kotlin.math.roundToInt

internal class SensitivitySliderCallback(
    private val localSensitivity: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        localSensitivity.intValue = it.roundToInt()
    }
}
