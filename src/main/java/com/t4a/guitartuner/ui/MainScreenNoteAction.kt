/*
 * Function object that takes an index and a Note, ignoring both.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.models.Note

internal object MainScreenNoteAction : (Int, Note) -> Unit {
    override fun invoke(index: Int, note: Note) {}
}
