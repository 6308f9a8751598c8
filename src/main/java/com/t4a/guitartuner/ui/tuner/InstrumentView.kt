/*
 * Draws a tappable instrument diagram next to a neck view. The instrument name picks a drawable
 * and looks up per-instrument button coordinates and overlay paths in Constants. One overlay path
 * is chosen for the selected string, and everything goes to InstrumentViewLayout, which also
 * forwards note taps through onNoteClick. NeckView sits to the right of the diagram, and a preview
 * shows a ukulele in the lower half of the screen.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.t4a.guitartuner.R
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.utils.Constants
import com.t4a.guitartuner.utils.NoteLanguages

@Composable
fun InstrumentView(
    modifier: Modifier = Modifier,
    instrumentName: String,
    leftHanded: Boolean = false,
    selectedString: Int = 0,
    onNoteClick: (Note, Int) -> Unit,
    notes: List<Note>,
    languages: NoteLanguages = NoteLanguages.Standard
) {
    // 1) Map instrument name to drawable
    val drawableId = when (instrumentName) {
        "banjo4" -> R.drawable.ih_banjo4
        "banjo5" -> R.drawable.ih_banjo5
        "violin" -> R.drawable.ih_violin
        "ukulele" -> R.drawable.ih_ukulele
        "bass4" -> R.drawable.ih_bass4
        "bass5" -> R.drawable.ih_bass5
        "bass6" -> R.drawable.ih_bass6
        "mandolin" -> R.drawable.ih_mandolin
        "guitar6" -> R.drawable.ih_guitar6
        "guitar7" -> R.drawable.ih_guitar7
        "guitar8" -> R.drawable.ih_guitar8
        "balalaika" -> R.drawable.ih_balalaika
        "charango" -> R.drawable.ih_charango
        else -> R.drawable.ih_guitar6 // fallback
    }

    // instrumentName must be a key of BUTTON_COORDINATES, or !! throws a NullPointerException; the
    // guitar6 drawable fallback above does not apply to this lookup or the overlay lookup below.
    val buttonCoordinates: Array<FloatArray> = Constants.BUTTON_COORDINATES[instrumentName]!!

    // 2) Get overlay paths
    val overlayPaths = Constants.OVERLAY_PATHS[instrumentName]!!

    // 3) The path to highlight; falls back to the first one when the selected string is out of range
    // overlayPaths must be non-empty, since the out-of-range branch reads index 0.
    val highlightedPath =
        if (selectedString in overlayPaths.indices) {
            overlayPaths[selectedString]
        } else {
            // With six paths, a selectedString of 6 or -1 reaches this branch and highlights path
            // 0.
            overlayPaths[0]
        }


    // 4) Layout
    ConstraintLayout(modifier = modifier){

        // The two references let the neck be placed relative to the diagram rather than the
        // parent.
        val (instrument, neck) = createRefs()

        // Instrument image + overlay
        ConstraintLayout(
            modifier = Modifier
                .aspectRatio(0.7777778f)
                .constrainAs(instrument) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    // Height is stretched between the parent's top and bottom, and the aspect
                    // ratio derives the width from it: a height of 900 gives a width of 700.
                    height = Dimension.fillToConstraints
                    bottom.linkTo(parent.bottom)
                },

        ) {
            // Only the single chosen overlay path is passed, while selectedString is still
            // forwarded so the layout knows which string is active.
            InstrumentViewLayout(
                leftHanded = leftHanded,
                drawableId = drawableId,
                buttonCoordinates = buttonCoordinates,
                overlayPath = highlightedPath,
                notes = notes,
                selectedString = selectedString,
                displayNoteLanguage = languages,
                onNoteClick = onNoteClick
            )
        }

        // The neck starts at the diagram's end edge and is centred on its height; it receives only
        // the name and handedness, not the notes or the selection.
        NeckView(modifier = Modifier
            .constrainAs(neck) {
                start.linkTo(instrument.end)
                centerVerticallyTo(instrument)
            },instrumentName = instrumentName, leftHanded = leftHanded)

    }
}

/**
 * The empty box takes half the height, so the instrument view is drawn in the remaining lower
 * half.
 */
@Preview(showBackground = true)
@Composable
fun InstrumentViewPreview() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Half screen height placeholder
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f)
        )

        // The actual InstrumentView
        InstrumentView(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            instrumentName = "ukulele",
            onNoteClick = { note, stringIndex ->
                // minimal placeholder
            },
            notes = listOf(
                Note("E2"), Note("A2"), Note("D3"),
                Note("G3"), Note("B3"), Note("E4")
            )
        )
    }
}
