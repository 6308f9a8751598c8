/*
 * Shows an animated dropdown card that lists a chromatic-mode row followed by the tunings of each
 * variant of the selected instrument. Taps go either to the selection callbacks or to the pro
 * dialog. The `show` flag drives the visibility animation, and the list's scroll state lives
 * outside the animated content.
 */
package com.t4a.guitartuner.ui.tuningPicker

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.utils.NoteLanguages

/**
 * Public API for the standard tuning picker dropdown.
 */
@Composable
fun StandardTuningPickerDropdown(
    modifier: Modifier,
    show: Boolean = false,
    selectedInstrument: NewInstrument,
    chromaticMode: Boolean = false,
    shouldUnlockFeatures: Boolean = false,
    numberOfStrings: Int,
    selectedTuning: Tuning,
    setNumberOfStrings: (Int) -> Unit,
    setTuning: (String, Int, Tuning) -> Unit,
    setChromaticMode: () -> Unit,
    showProDialog: () -> Unit,
    noteLanguage: NoteLanguages = NoteLanguages.Standard,
) {
    rememberCoroutineScope()
    // The list state is remembered outside AnimatedVisibility, whose content leaves composition
    // once hidden, so the scroll position survives when the card is hidden and shown again.
    val state = rememberLazyListState()

    AnimatedVisibility(
        visible = show,
        modifier = modifier
    ) {
        // Disabled click handler keeps taps on the card from reaching what lies beneath
        val modifier = Modifier
            .fillMaxWidth(.8f)
            .wrapContentHeight(Alignment.Top)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(enabled = false) { }

        // The column carries the clipped white card modifier and hosts the scrolling list.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Items are emitted in order: the chromatic row first, then for each variant either a
            // header or a spacer, followed by that variant's tunings.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(Alignment.Top)
                    .background(Color.White)
                    .padding(8.dp),
                state = state
            ) {
                item {
                    // The handler is remembered and keyed on its three inputs, so the row gets the
                    // same lambda instance until one of them changes.
                    val onChromaticClick = remember(shouldUnlockFeatures, showProDialog, setChromaticMode) {
                        {
                            // Chromatic mode is gated: without unlocked features the tap opens the
                            // pro dialog instead of toggling the mode.
                            if (shouldUnlockFeatures) {
                                setChromaticMode()
                            } else {
                                showProDialog()
                            }
                        }
                    }
                    TuningPickerRowChromatic(
                        chromaticMode,
                        onChromaticClick
                    )
                }
                // Headers appear only when the instrument has more than one variant. For example,
                // variants with 6 and 12 strings yield "6-strings <name>" and "12-strings <name>".
                // A single variant gets a 64dp blank spacer instead.
                selectedInstrument.variants.forEach { variant ->
                    if (selectedInstrument.variants.size > 1) {
                        item {
                            TuningPickerRowHeader("${variant.strings}-strings ${selectedInstrument.name}")
                        }
                    } else {
                        item {
                            Spacer(
                                Modifier
                                    .height(64.dp)
                                    .fillMaxWidth()
                            )
                        }
                    }
                    // A row is marked selected when its tuning equals `selectedTuning`, and it
                    // shows the pro tag when the tuning is pro and features are locked.
                    items(variant.tunings) { tuning ->
                        TuningPickerRow(
                            tuning = tuning,
                            selected = tuning == selectedTuning,
                            showProTag = tuning.pro && !shouldUnlockFeatures,
                            onClick = {
                                if (tuning.pro && !shouldUnlockFeatures) {
                                    // This uses the same condition as the pro tag, so a tagged row
                                    // never reaches `setTuning`.
                                    showProDialog()
                                } else {
                                    // Passes the instrument name, the string count of the variant
                                    // this row came from, and the tuning itself.
                                    setTuning(selectedInstrument.name, variant.strings, tuning)
                                }
                            },
                            languages = noteLanguage
                        )
                    }
                }
            }
        }
    }
}
