/*
 * Holds a named tuning as a list of TunerNote objects, built from the comma-separated definition
 * when no notes are supplied. Construction groups note indices by note name, logs the groups, and
 * copies the first note's reference frequency to every note. Lookup methods map a measured
 * frequency to a note index, either by absolute Hertz distance or by the smallest absolute
 * findCents value.
 */
package com.t4a.guitartuner.tunerengine

import timber.log.Timber
import kotlin.math.abs

/*
a TunerTuning is an array of TunerNote
 */

data class TunerTuning(
    val name: String,
    val definition: String,
    var notes: ArrayList<TunerNote> = ArrayList()
)  {
    private var referenceFrequency = 440.0

    /**
     * This maps each note name to every position holding that note, for example two entries for a
     * name that appears twice.
     */
    private val duplicates : HashMap<String, ArrayList<Pair<Int, TunerNote>>> = HashMap()

    init{
        // Supplied notes take precedence over the definition. split always returns at least one
        // piece, so notes gains at least one entry here.
        if(notes.isEmpty()) {
            definition.split(",").forEach {
                notes.add(TunerNote(it))
            }
        }
        // Group note indices by note name
        notes.forEachIndexed{index, it ->
            if(duplicates.containsKey(it.note)) {
                duplicates[it.note]?.add(Pair(index, it))
            } else {
                duplicates[it.note] = ArrayList()
                duplicates[it.note]?.add(Pair(index, it))
            }
        }

        Timber.d("DebugDuplicates : tuning $name")
        
        duplicates.forEach{
            Timber.d("DebugDuplicates : Note ${it.key}")
            Timber.d("DebugDuplicates : ${it.value.joinToString(",")}")
        }

        // The first note's reference frequency is applied to all notes, so every note in the
        // tuning shares it.
        setReferenceFrequency(notes[0].referenceFrequency)
    }

    private fun setReferenceFrequency(value: Double) {
        this.referenceFrequency = value
        notes.forEach {
            it.referenceFrequency = referenceFrequency
        }
    }

    fun notesToString(): String {
        return buildString {
            notes.forEachIndexed { index, note ->
                if (index != 0) {
                    append(' ')
                }
                append(note.format(notation = "sharp"))
            }
        }
    }

    /**
     * Only indices at or above the size fall back to the first note.
     */
    fun getNote(index: Int): TunerNote {
        return if (index < notes.size) {
            notes[index]
        } else {
            notes[0]
        }
    }

    /**
     * The strict comparison keeps the earliest note on ties, and an empty list returns -1. For
     * notes at 82.41 and 110 Hz, 100 Hz gives distances of 17.59 and 10, so the result is 1.
     */
    fun findClosestString(frequency: Double, referenceFrequency: Double = 440.0): Int {
        var index = -1
        var delta = Double.MAX_VALUE

        notes.forEachIndexed { i, s ->
            if (abs(s.frequency - frequency) < delta) {
                index = i
                delta = abs(s.frequency - frequency)
            }
        }
        return index
    }

    fun findClosestNoteIndex(frequency: Double, referenceFrequency: Double = 440.0): Int {
        val cents = ArrayList<Double>()
        notes.forEach {
            cents.add(abs(it.findCents(frequency)))
        }
        // minByOrNull returns the first minimum, so ties pick the lower index, and an empty list
        // falls back to 0.
        val minIndex = cents.withIndex().minByOrNull { it.value }?.index
        return minIndex ?: 0
    }
}
