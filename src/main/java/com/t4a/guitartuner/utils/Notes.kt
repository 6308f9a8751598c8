package com.t4a.guitartuner.utils

import com.t4a.guitartuner.models.Note
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/** The time in milliseconds since the epoch. */
fun now(): Long = System.currentTimeMillis()

/** The frequency of this note in Hz when A4 is referenceFrequency Hz. */
fun Note.getNoteFrequency(referenceFrequency: Int): Double = frequency(referenceFrequency.toDouble())

/** value rounded to the given number of decimals. */
fun round(value: Double, decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    return (value * factor).roundToInt() / factor
}

/** The equal-tempered note closest to frequency, with its octave. */
fun findNearestNote(frequency: Double, referenceFrequency: Int): Note {
    val fromA4 = (12 * log2(frequency / referenceFrequency)).roundToInt()
    val fromC0 = fromA4 + 9 + 4 * 12
    return Note(Note.NAMES[Math.floorMod(fromC0, 12)] + Math.floorDiv(fromC0, 12))
}

/** The note's name in language, with its octave when withOctave is set. */
fun formatNote(note: Note, language: NoteLanguages, withOctave: Boolean): String {
    val name = language.names.getOrNull(note.semitone) ?: note.baseName
    return if (withOctave && note.hasOctave) "$name${note.octave}" else name
}
