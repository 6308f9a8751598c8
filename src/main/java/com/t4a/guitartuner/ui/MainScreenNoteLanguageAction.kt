/*
 * Function object that takes a NoteLanguages value and does nothing with it.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.utils.NoteLanguages

internal object MainScreenNoteLanguageAction : (NoteLanguages) -> Unit {
    override fun invoke(it: NoteLanguages) {}
}
