/*
 * Checks the bundled tuning data, how Moshi reads tuning JSON, and the note arithmetic the tuner
 * uses. The first test loads instruments through NewTuningProvider with the Robolectric
 * application from AppTest and flattens them into keys and tunings. The second feeds small
 * hand-written collections to a plain Moshi adapter. The third compares Note frequencies, cents
 * and nearest-note lookups against fixed values at A4 = 440 Hz.
 */
package com.t4a.guitartuner.models

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.t4a.guitartuner.AppTest
import com.t4a.guitartuner.models.tunings.NewTuningCollection
import com.t4a.guitartuner.models.tunings.Tuning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import com.t4a.guitartuner.utils.findNearestNote

class TuningDataTest : AppTest() {
    private val adapter = Moshi.Builder().build().adapter(NewTuningCollection::class.java)

    @Test
    fun theShippedDataHoldsEveryInstrumentTheScreenDraws() {
        val instruments = NewTuningProvider(app).instruments
        // A key carries its string count only when the instrument has several variants, so guitar
        // gives "guitar6", "guitar7" and "guitar8" while ukulele stays "ukulele".
        val keys = instruments.flatMap { i -> i.variants.map { if (i.variants.size > 1) "${i.name}${it.strings}" else i.name } }
        assertEquals(listOf("guitar6", "guitar7", "guitar8", "bass4", "bass5", "bass6", "banjo4", "banjo5",
            "ukulele", "mandolin", "violin", "balalaika", "charango"), keys)
        instruments.forEach { i -> i.variants.forEach { v -> v.tunings.forEach { assertEquals(v.strings, it.numberOfStrings) } } }
        val tunings = instruments.flatMap { i -> i.variants.flatMap { it.tunings } }
        // The very first tuning, guitar's first, must be the default one.
        assertEquals(Tuning.default, tunings.first())
        assertTrue(tunings.any { it.pro })
        assertEquals(setOf("", "bass_frequencies", "raised_tuning"), tunings.map { it.warning }.toSet())
    }

    @Test
    fun malformedEntriesFailAsTheAdaptersSay() {
        fun collection(tuning: String) =
            """{"instruments":[{"name":"x","variants":[{"strings":1,"tunings":[$tuning]}]}]}"""
        // The unknown "extra" key is skipped, and the result equals a Tuning built from name,
        // notes and warning alone.
        val read = adapter.fromJson(collection("""{"name":"T","notes":"A4","warning":"","extra":1}"""))!!
        assertEquals(Tuning("T", "A4", warning = ""), read.instruments[0].variants[0].tunings[0])
        // A missing notes field, a null name and an instrument without variants must each throw.
        assertThrows(JsonDataException::class.java) { adapter.fromJson(collection("""{"name":"T","warning":""}""")) }
        assertThrows(JsonDataException::class.java) { adapter.fromJson(collection("""{"name":null,"notes":"A4","warning":""}""")) }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"instruments":[{"name":"x"}]}""") }
    }

    @Test
    fun notesKnowTheirFrequencyCentsAndNeighbours() {
        assertEquals(82.41, Note("E2").frequency(440.0), 0.01)
        assertEquals(277.18, Note("C#4").frequency(440.0), 0.01)
        assertEquals(Note("A#3").frequency(440.0), Note("Bb3").frequency(440.0), 1e-9)
        assertEquals(-100.0, Note("A4").findCents(415.30, 440.0), 0.1)
        assertEquals(Note("B0"), findNearestNote(30.87, 440))
        // 452 Hz still rounds to A4 and 454 Hz to A#4; the quarter-tone boundary is 440 × 2^(1/24)
        // ≈ 452.9 Hz.
        assertEquals(Note("A4"), findNearestNote(452.0, 440))
        assertEquals(Note("A#4"), findNearestNote(454.0, 440))
    }
}
