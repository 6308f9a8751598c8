/*
 * Draws an instrument headstock image, a vector overlay drawn from a path string, and one tuner
 * key button per coordinate entry, all inside the caller's ConstraintLayout. The headstock and
 * overlay are mirrored horizontally when leftHanded is true. Each button is placed by a top
 * guideline and a constraint from noteConstraint, and its click reports the note with its index.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.ui.elements.StableImage
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.formatNote

// Never skipped: the layout's helpers (the guidelines below) are created anew on each composition
// of the enclosing ConstraintLayout, so this must run with it every time.
@NonSkippableComposable
@Composable
fun ConstraintLayoutScope.InstrumentViewLayout(
    leftHanded: Boolean,
    drawableId: Int,
    buttonCoordinates: Array<FloatArray>,
    overlayPath: String,
    notes: List<Note>,
    selectedString: Int,
    displayNoteLanguage: NoteLanguages,
    onNoteClick: (Note, Int) -> Unit,
) {
    val (headstockConstraint, experimentalConstraint) = createRefs()

    // The viewport matches the default size, so one path unit maps to one dp.
    val overlayPainter = rememberVectorPainter(
        defaultWidth = 700.dp,
        defaultHeight = 900.dp,
        viewportWidth = 700f,
        viewportHeight = 900f,
        content = vectorPainterContent(overlayPath)
    )

    StableImage(
        modifier = Modifier
            .constrainAs(headstockConstraint, baseConstraint())
            .scale(if (leftHanded) -1f else 1f, 1f),
        drawableResId = drawableId,
    )

    // Keyed on the headstock reference, so the helper constraint is rebuilt only when that
    // reference changes.
    val helperOffset = remember(headstockConstraint) { helperConstraint(headstockConstraint) }

    Image(
        painter = overlayPainter,
        contentDescription = "",
        modifier = Modifier
            .constrainAs(experimentalConstraint, helperOffset)
            .scale(if (leftHanded) -1f else 1f, 1f),
    )

    // Each entry is read as horizontal offset, top position, then width scale, so it needs at
    // least three values.
    buttonCoordinates.forEachIndexed { i, coords ->
        val offsetX = coords[0]
        val topY = coords[1]
        val boxWidth = coords[2]

        // The Float overload takes a fraction of the layout height, so a topY of 0.25 puts the
        // guideline a quarter of the way down.
        val guideTop = createGuidelineFromTop(topY)
        // Notes are matched to coordinates by index, so fewer notes than coordinate entries throws
        // here.
        val note = notes[i]
        val reference = createRef()
        val baseFontSize = 16.sp

        val positionModifier = remember(leftHanded, offsetX, boxWidth, guideTop) {
            noteConstraint(leftHanded, offsetX, boxWidth, guideTop)
        }

        TunerKeyButton(
            modifier = Modifier
                .constrainAs(reference, positionModifier)
                .size(64.dp * boxWidth),
            noteName = buildAnnotatedString {
                append(formatNote(note, displayNoteLanguage, false))

                // The octave is drawn at 12.8sp and shifted down by a tenth of the font size,
                // below the note name.
                withStyle(
                    style = SpanStyle(
                        fontSize = baseFontSize * 0.8f,
                        baselineShift = BaselineShift(-0.1f)
                    )
                ) {
                    append(note.octave.toString())
                }
            },
            isSelected = i == selectedString,
            onClick = { onNoteClick(note, i) },
        )
    }
}
