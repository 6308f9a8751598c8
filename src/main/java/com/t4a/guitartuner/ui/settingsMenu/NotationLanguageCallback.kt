/*
 * Wraps a notation-language setter as a function object and passes each NoteLanguages value to it
 * unchanged.
 */
package com.t4a.guitartuner.ui.settingsMenu

import com.t4a.guitartuner.utils.NoteLanguages

internal class NotationLanguageCallback(
    private val setNotationLanguage: (NoteLanguages) -> Unit,
) : (NoteLanguages) -> Unit {
    override fun invoke(it: NoteLanguages) = setNotationLanguage(it)
}
