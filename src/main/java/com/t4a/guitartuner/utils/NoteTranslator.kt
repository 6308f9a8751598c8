package com.t4a.guitartuner.utils

import com.t4a.guitartuner.models.Note

/**
 * Translates note names into a notation; formatNote does the work.
 */
class NoteTranslator private constructor() {

    fun translateNote(note: Note, language: NoteLanguages = NoteLanguages.Standard): String =
        formatNote(note, language, true)

    companion object {
        val instance = NoteTranslator()
    }
}
