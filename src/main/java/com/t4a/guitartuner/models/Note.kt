package com.t4a.guitartuner.models

import kotlin.math.log2
import kotlin.math.pow

/**
 * A note in scientific pitch notation, such as "E2" or "C#4"; without an octave ("A") it stands
 * for octave 4. Two notes with the same name are equal.
 */
data class Note(val name: String) {

    /** The name without its octave: "C#4" gives "C#". */
    val baseName: String = name.trimEnd { it.isDigit() || it == '-' }

    val hasOctave: Boolean = baseName.length < name.length

    val octave: Int = name.substring(baseName.length).toIntOrNull() ?: 4

    /** Semitones above C of the same octave, 0 to 11. */
    val semitone: Int = NAMES.indexOf(baseName.uppercase()).let { if (it >= 0) it else FLATS.indexOf(baseName.uppercase()) }

    /** The file of the note's sample, under assets/samples/<instrument>/. */
    val sampleName: String get() = "$name.wav"

    /** Frequency in Hz when A4 sounds at referenceFrequency Hz. */
    fun frequency(referenceFrequency: Double): Double =
        referenceFrequency * 2.0.pow(((octave - 4) * 12 + semitone - 9) / 12.0)

    /** How many cents frequency lies above this note (negative below). */
    fun findCents(frequency: Double, referenceFrequency: Double): Double =
        1200 * log2(frequency / frequency(referenceFrequency))

    companion object {
        val NAMES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        private val FLATS = listOf("C", "DB", "D", "EB", "E", "F", "GB", "G", "AB", "A", "BB", "B")
    }
}
