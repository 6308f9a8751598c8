/*
 * Function object that takes an instrument name, string index and Tuning, and ignores all three.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.models.tunings.Tuning

internal object MainScreenTuningAction : (String, Int, Tuning) -> Unit {
    override fun invoke(
            instrumentName: String,
            stringIndex: Int,
            tuning: Tuning,
    ) {}
}
