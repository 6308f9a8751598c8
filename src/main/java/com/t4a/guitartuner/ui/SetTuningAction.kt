/*
 * Wraps a tuning setter as a function object that forwards the instrument, tuning index and tuning
 * to it unchanged.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.models.tunings.Tuning

class SetTuningAction(private val setTuning: (String, Int, Tuning) -> Unit) :
    (String, Int, Tuning) -> Unit {
    override fun invoke(instrument: String, tuningIndex: Int, tuning: Tuning) {
        setTuning(instrument, tuningIndex, tuning)
    }
}
