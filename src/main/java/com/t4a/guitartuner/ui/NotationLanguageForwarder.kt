/*
 * Wraps the notation-language setter and passes each NoteLanguages value it receives straight
 * through to it.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.utils.NoteLanguages

internal class NotationLanguageForwarder(
    private val setNotationLanguage: (NoteLanguages) -> Unit
) : (NoteLanguages) -> Unit {
    override fun invoke(noteLanguage: NoteLanguages) {
        setNotationLanguage.invoke(noteLanguage)
    }
}
