/*
 * Draws a horizontal strip five cells wide on the meter background. The middle cell is highlighted
 * and stays in place, while five note labels are laid over the strip. Each label sits at its cell
 * offset minus a shift that grows with percentageOff, so the labels slide across the fixed
 * highlight as the pitch changes.
 */
package com.t4a.guitartuner.ui.tuner.chromaticView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.formatNote

/**
 * The chromatic strip: the target note in the middle cell with two neighbours on each side, the
 * strip shifted against the middle by the cents off (100 cents = one cell).
 */
@Composable
fun ChromaticView(modifier: Modifier, targetNote: Note, percentageOff: Double, noteLanguage: NoteLanguages) {
    BoxWithConstraints(modifier.background(Colors.meterBackground), contentAlignment = Alignment.Center) {
        // The width is split into five equal cells, one for each of the labels for i = -2..2.
        val cell = maxWidth / 5
        // The highlight is centered by the box's alignment and does not move with percentageOff.
        Box(Modifier.width(cell).fillMaxHeight().background(Colors.mainColor))
        for (i in -2..2) {
            // floorMod keeps the index in 0..11 across the octave wrap; for semitone 0 and i = -2
            // it gives 10, not -2.
            val semitone = Math.floorMod(targetNote.semitone + i, 12)
            // The offset is cell·i − cell·percentageOff/100. With percentageOff 50, every label
            // shifts left by half a cell, and at 100 the next note's label sits over the
            // highlight.
            Text(
                text = formatNote(Note(Note.NAMES[semitone]), noteLanguage, false),
                modifier = Modifier.width(cell).offset(x = cell * i - cell * (percentageOff / 100).toFloat()),
                textAlign = TextAlign.Center,
                color = Color.White,
                fontSize = if (i == 0) 32.sp else 20.sp
            )
        }
    }
}
