package com.t4a.guitartuner.ui.tuner

import com.t4a.guitartuner.models.Note

/**
 * Click handler for previews that ignores the note and index.
 */
private object PreviewNoteClick : (Note, Int) -> Unit {
    override fun invoke(note: Note, index: Int) {}
}
