/*
 * Drives one FrequencyFilter with hand-made PitchResult values and checks the status and frequency
 * that each call returns. The filter keeps state between calls, so the order of the calls matters.
 * Each result has probability 0.95 unless a test says otherwise. A second test checks how
 * sensitivity maps to the probability threshold.
 */
package com.t4a.guitartuner.tunerengine

import com.t4a.guitartuner.tunerengine.FrequencyFilter.Status
import org.junit.Assert.assertEquals
import org.junit.Test

class FrequencyFilterTest {
    private fun pitch(hz: Float, probability: Float = 0.95f, valid: Boolean = true) =
        PitchAnalyser.PitchResult("A", valid, hz, probability, 0.5, -6.0, 0.0, System.currentTimeMillis())

    @Test
    fun octaveJumpsFoldBackOutliersAreDroppedAndDropOutsAreBridged() {
        val filter = FrequencyFilter()
        assertEquals(Status.VALID, filter.filter(pitch(110f)).status)
        // An octave up counts as the same note
        with(filter.filter(pitch(220.5f))) { assertEquals(Status.VALID, status); assertEquals(110.0, frequency, 0.01) }
        // 300 Hz lies far from the established 110 Hz, so it is reported as SILENCE while the
        // frequency stays near 110.
        with(filter.filter(pitch(300f))) { assertEquals(Status.SILENCE, status); assertEquals(110.125, frequency, 0.01) }
        // An invalid reading becomes FAKE and carries the last good frequency over the gap.
        with(filter.filter(pitch(-1f, valid = false))) { assertEquals(Status.FAKE, status); assertEquals(110.0, frequency, 0.1) }
    }

    @Test
    fun theSensitivitySetsHowSureAResultMustBe() {
        assertEquals(1.0f, FrequencyFilter.probabilityThreshold(0), 1e-6f)
        assertEquals(0.525f, FrequencyFilter.probabilityThreshold(40), 1e-6f)
        assertEquals(0.05f, FrequencyFilter.probabilityThreshold(90), 1e-6f)
        val deaf = FrequencyFilter().apply { probabilityThreshold = FrequencyFilter.probabilityThreshold(0) }
        // At sensitivity 0 the threshold is 1.0, so even a 0.95 reading counts as silence.
        assertEquals(Status.SILENCE, deaf.filter(pitch(110f)).status)
    }
}
