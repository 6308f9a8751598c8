/*
 * Shows an animated card with instrument chips, string-count chips when the instrument has more
 * than one variant, and a list of the chosen variant's tunings below a chromatic row. Every choice
 * goes out through callbacks. Pro tunings and chromatic mode call showProDialog instead when
 * shouldUnlockFeatures is false.
 */
package com.t4a.guitartuner.ui.tuningPicker

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.utils.NoteLanguages

/**
 * The picker of the "ultimate" flavor: the standard picker's list, for the instrument and the
 * string count chosen above it.
 */
@Composable
fun UltimateTuningPickerDropdown(
    modifier: Modifier,
    showDropdown: Boolean,
    instruments: List<NewInstrument>,
    instrument: NewInstrument,
    chromaticMode: Boolean,
    shouldUnlockFeatures: Boolean,
    numberOfStrings: Int,
    selectedTuning: Tuning,
    changeInstrument: (String) -> Unit,
    setNumberOfStrings: (Int) -> Unit,
    setTuning: (String, Int, Tuning) -> Unit,
    setChromaticMode: () -> Unit,
    showProDialog: () -> Unit,
    noteLanguage: NoteLanguages,
) {
    // The whole card animates in and out with showDropdown.
    AnimatedVisibility(visible = showDropdown, modifier = modifier) {
        // The card takes 80% of the width, with rounded corners and a white background.
        Column(
            Modifier.fillMaxWidth(.8f).wrapContentHeight(Alignment.Top).clip(RoundedCornerShape(16.dp))
                .background(Color.White).clickable(enabled = false) { }.padding(8.dp)
        ) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its name equals the current instrument's; tapping a chip
                // passes the name, not the object.
                items(instruments) {
                    FilterChip(selected = it.name == instrument.name, onClick = { changeInstrument(it.name) }, label = { Text(it.name) })
                }
            }
            // With a single variant there is no string count to choose, so the row is left out.
            if (instrument.variants.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(instrument.variants) {
                        FilterChip(selected = it.strings == numberOfStrings, onClick = { setNumberOfStrings(it.strings) },
                            label = { Text("${it.strings}-strings") })
                    }
                }
            }
            // If numberOfStrings matches no variant, the first variant is used. For example, with
            // 4- and 5-string variants and numberOfStrings 6, the 4-string list is shown. variants
            // must not be empty, since first() throws on an empty list.
            val variant = instrument.variants.firstOrNull { it.strings == numberOfStrings } ?: instrument.variants.first()
            LazyColumn {
                item {
                    // Chromatic mode is a locked feature: without unlocking, the tap opens the pro
                    // dialog.
                    TuningPickerRowChromatic(chromaticMode) {
                        if (shouldUnlockFeatures) setChromaticMode() else showProDialog()
                    }
                }
                // A tuning is locked only when it is pro and the features are not unlocked.
                items(variant.tunings) { tuning ->
                    val locked = tuning.pro && !shouldUnlockFeatures
                    // A row is never shown as selected in chromatic mode. setTuning gets the shown
                    // variant's string count, which can differ from numberOfStrings when the
                    // fallback variant is used.
                    TuningPickerRow(
                        tuning = tuning,
                        selected = !chromaticMode && tuning == selectedTuning,
                        showProTag = locked,
                        onClick = { if (locked) showProDialog() else setTuning(instrument.name, variant.strings, tuning) },
                        languages = noteLanguage
                    )
                }
            }
        }
    }
}
