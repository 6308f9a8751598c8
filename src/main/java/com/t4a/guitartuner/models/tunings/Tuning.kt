/*
 * Models one tuning as a name plus a comma-separated note string, parsed into Note objects that
 * drive the string count, formatted display and pitch matching. By default notesArray is derived
 * from notes, but a caller may pass both, and then the two can disagree. Formatting runs each note
 * through NoteTranslator. The two finder methods compare an incoming frequency with every note
 * against a reference pitch.
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonClass
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.NoteTranslator
import com.t4a.guitartuner.utils.getNoteFrequency
import java.util.Random
import kotlin.math.abs
import kotlin.math.roundToInt

@JsonClass(generateAdapter = true)
data class Tuning(
    val name: String,
    val notes: String, // Notes separated by ","
    var notesArray: List<Note> = notes.split(",").map { Note(it) },
    val warning: String,
    val pro: Boolean = false
) {
    companion object {
        /**
         * Six notes, so numberOfStrings is 6 for the default.
         */
        val default = Tuning("Standard", "E2,A2,D3,G3,B3,E4", warning = "")
    }

    val numberOfStrings: Int
        get() {
            return notesArray.size
        }

    fun getNote(index: Int): Note {
        return notesArray[index]
    }

    fun getNotesFormatted(): String {
        // A uniform random pick on each call, so repeated calls can return different spellings of
        // the same notes.
        val randomLanguage = Random().nextInt(NoteLanguages.values().size)
        return getNotesFormatted(NoteLanguages.values()[randomLanguage])
    }

    fun getNotesFormatted(format: NoteLanguages): String {
        var formattedString = ""
        notesArray.forEach { note ->
            val formattedNote = NoteTranslator.instance.translateNote(note, format)
            // Every note is followed by a space, so the result ends with a space; an empty
            // notesArray gives an empty string.
            formattedString = "$formattedString$formattedNote "
        }
        return formattedString
    }

    // Returns -1 only for an empty notesArray. The strict comparison keeps the earlier index on
    // ties, and the reference is rounded to an Int, so 440.4 is used as 440.
    fun findClosestString(frequency: Double, referenceFrequency: Double = 440.0): Int {
        var closestStringIndex = -1
        var closestStringError = Double.MAX_VALUE
        notesArray.forEachIndexed { i, it ->
            val diffToCurrent = it.getNoteFrequency(referenceFrequency.roundToInt()) - frequency
            if (abs(diffToCurrent) < closestStringError) {
                closestStringError = abs(diffToCurrent)
                closestStringIndex = i
            }
        }

        return closestStringIndex
    }

    // Ranks notes by absolute cents. For an empty list it returns 0, unlike findClosestString,
    // which returns -1.
    fun findClosestNoteIndex(frequency: Double, referenceFrequency: Double = 440.0): Int {
        return notesArray.map { abs(it.findCents(frequency, referenceFrequency)) }.withIndex().minByOrNull { it.value }?.index
            ?: 0
    }

    override fun toString(): String {
        return "Tuning $name : $notes - $warning - $pro"
    }
}
