/*
 * Rounds a slider's Float to the nearest Int, for example 440.6 to 441, and passes it to the
 * frequency setter.
 */
package com.t4a.guitartuner.ui.settingsMenu

import kotlin.math.roundToInt

internal class ReferenceFrequencySliderCallback(
    private val setReferenceFrequency: (Int) -> Unit,
) : (Float) -> Unit {
    override fun invoke(it: Float) = setReferenceFrequency(it.roundToInt())
}
