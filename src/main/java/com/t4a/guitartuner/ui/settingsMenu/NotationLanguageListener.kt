/*
 * Receives a NoteLanguages value and discards it without any effect.
 */
package com.t4a.guitartuner.ui.settingsMenu

import com.t4a.guitartuner.utils.NoteLanguages

internal object NotationLanguageListener : (NoteLanguages) -> Unit {
    override fun invoke(notationLanguage: NoteLanguages) = Unit
}
