/*
 * Lays out the tuner's main screen in one ConstraintLayout, built only from the state values
 * passed in, with user actions reported through the callback parameters. The target note's
 * frequency is computed from referenceFrequency and feeds both the note label and the tuner scale.
 * cents drives the arrow, the chromatic view and the green-zone check. chromaticMode chooses
 * between the chromatic and instrument views, shouldShowAds chooses what fills the ad slot, and
 * flavor chooses which tuning picker is shown. Toasts, warnings and the picker scrim animate in
 * and out from their boolean flags.
 */
package com.t4a.guitartuner.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.t4a.guitartuner.R
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.ui.tuner.FrequencyView
import com.t4a.guitartuner.ui.tuner.InstrumentView
import com.t4a.guitartuner.ui.tuner.TargetNoteView
import com.t4a.guitartuner.ui.tuner.TunerArrow
import com.t4a.guitartuner.ui.tuner.TunerView
import com.t4a.guitartuner.ui.tuner.chromaticView.ChromaticView
import com.t4a.guitartuner.ui.tuningPicker.StandardTuningPickerDropdown
import com.t4a.guitartuner.ui.tuningPicker.UltimateTuningPickerDropdown
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.formatNote
import com.t4a.guitartuner.utils.getNoteFrequency
import androidx.compose.foundation.layout.fillMaxSize
import androidx.constraintlayout.compose.ConstraintLayout
import com.t4a.guitartuner.utils.round

/** The frequency ratio of a semitone. */
private val SEMITONE = Math.pow(2.0, 1 / 12.0)

/**
 * The main tuner screen below the top bar, from plain state values and callbacks.
 */
@Composable
fun MainScreenBody(
    modifier: Modifier = Modifier,
    showAdditionalInfo: Boolean,
    targetNote: Note,
    referenceFrequency: Int,
    shouldShowAds: Boolean,
    chromaticMode: Boolean,
    cents: Double,
    noteLanguage: NoteLanguages,
    instrumentName: String,
    leftHanded: Boolean,
    selectedString: Int,
    onNoteClick: (Int, Note) -> Unit,
    notes: List<Note>,
    deviceCurrentWidth: Int,
    showProDialog: () -> Unit,
    frequency: Double,
    micPermissionGranted: Boolean,
    onMicClick: () -> Unit,
    onPlayClick: () -> Unit,
    showToast: Boolean,
    showWarning: Boolean,
    flavor: String,
    tunerDropdownOpened: Boolean,
    selectedInstrument: NewInstrument,
    shouldUnlockFeatures: Boolean,
    numberOfStrings: Int,
    selectedTuning: Tuning,
    setNumberOfStrings: (Int) -> Unit,
    setTuning: (String, Int, Tuning) -> Unit,
    setChromaticMode: () -> Unit,
    instruments: List<NewInstrument>,
    changeInstrumentFamily: (String) -> Unit,
    toastText: Int,
    hideToast: () -> Unit,
    warningText: String,
    hideWarning: () -> Unit,
    hideTunerDropdown: () -> Unit
) {
    // fillMaxSize makes the layout take the whole body area, so the half-height guideline and the
    // constraint helpers measure against the full screen body.
    ConstraintLayout(modifier = modifier.fillMaxSize()) {
        // Each of the twelve references is bound through constrainAs to one composable below. The
        // constraint helpers also take other references, such as tuner, adView and frequencyView,
        // so items are placed relative to each other. adView is bound in every branch of the ad
        // logic, so targetNoteConstraint can always point at it. Only one of chromaticView and
        // instrumentView is bound in a given composition.
        val (
            adView,
            removeAdsButton,
            frequencyView,
            instrumentView,
            chromaticView,
            targetNoteText,
            tuner,
            arrows,
            tuning,
            dropdown,
            toast,
            warning
        ) = createRefs()
        // A fraction of 0.5 from the bottom puts this guideline at the vertical middle; only the
        // tuner is constrained to it.
        val midpoint = createGuidelineFromBottom(0.5f)

        // Builds the note name first. When the note has an octave, it appends the octave digit as
        // a smaller 18sp span whose baseline is shifted down by 0.10, so "A" plus octave 4 reads
        // as A followed by a lowered 4.
        val targetNoteString = AnnotatedString.Builder().apply {
            append(formatNote(targetNote, noteLanguage, false))
            if (targetNote.hasOctave) {
                withStyle(style = SpanStyle(baselineShift = BaselineShift(-.10f), fontSize = 18.sp)){
                    append(targetNote.octave.toString())
                }
            }
        }.toAnnotatedString()
        // The label is null unless additional info is on. The same value is passed to TunerView as
        // targetFrequency, so both views drop the Hz text together.
        val label = if (showAdditionalInfo) {
            "${round(targetNote.getNoteFrequency(referenceFrequency), 2)}Hz"
        } else {
            null
        }
        // targetNoteConstraint gets shouldShowAds and adView, so the note label can be placed
        // differently when the ad slot is visible.
        TargetNoteView(
            modifier = Modifier.constrainAs(targetNoteText, targetNoteConstraint(tuner, shouldShowAds, adView)),
            targetNote = targetNoteString,
            additionalInfo = label
        )

        // The scale ends are the target frequency divided and multiplied by SEMITONE and rounded
        // through round(…, 2). For example, a 440 Hz target gives about 415.30 at the low end and
        // 466.16 at the high end.
        TunerView(
            modifier = Modifier.constrainAs(tuner, tunerConstraint(midpoint)),
            showAdditionalInfo = showAdditionalInfo,
            // The scale spans a semitone each way (the arrow stops at ±100 cents).
            targetFrequency = label,
            lowFrequency = "${round(targetNote.getNoteFrequency(referenceFrequency) / SEMITONE, 2)}",
            highFrequency = "${round(targetNote.getNoteFrequency(referenceFrequency) * SEMITONE, 2)}"
        )

        // In chromatic mode, cents is passed on as percentageOff, and the view sits between the
        // tuner and the frequency readout.
        if (chromaticMode) {
            ChromaticView(
                modifier = Modifier.constrainAs(chromaticView, chromaticConstraint(tuner, frequencyView)),
                targetNote = targetNote,
                percentageOff = cents,
                noteLanguage = noteLanguage
            )
        } else {
            // InstrumentView reports clicks as (note, index), so the lambda swaps the order to
            // match onNoteClick(Int, Note).
            InstrumentView(
                modifier = Modifier.constrainAs(instrumentView, instrumentConstraint(tuner)),
                instrumentName = instrumentName,
                leftHanded = leftHanded,
                selectedString = selectedString,
                onNoteClick = { note, i -> onNoteClick(i, note) },
                notes = notes,
                languages = noteLanguage,
            )
        }

        // Every branch binds something to adView, so layouts that depend on it still resolve when
        // ads are off.
        if (shouldShowAds) {
            // LocalInspectionMode is true in previews. There an empty Box is bound to adView and
            // the AndroidView is not created.
            if (LocalInspectionMode.current) {
                Box(modifier = Modifier.constrainAs(adView, hiddenPlaceholderConstraint()))
            } else {
                // The view factory comes from adViewFactory and is given deviceCurrentWidth, so
                // the ad is sized from the current device width.
                AndroidView(
                    factory = adViewFactory(deviceCurrentWidth),
                    modifier = Modifier.constrainAs(adView, adPlaceholderConstraint())
                )
            }

            // The button is anchored to adView and opens the pro dialog. Only its bottom corners
            // are rounded, by 20 px each.
            Button(
                modifier = Modifier.constrainAs(removeAdsButton, dismissConstraint(adView)),
                onClick = { showProDialog() },
                shape = RoundedCornerShape(
                    topStart = 0f,
                    topEnd = 0f,
                    bottomEnd = 20f,
                    bottomStart = 20f
                ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Colors.red, // Background color
                ),
                content = {
                    Text(
                        text = stringResource(R.string.remove_ads),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            )
        } else {
            // With ads off, this empty Box keeps adView bound so that targetNoteConstraint still
            // has an anchor.
            Box(modifier = Modifier.constrainAs(adView, hiddenPlaceholderConstraint()))
        }

        // The offset is applied after constraining, which moves the arrow 16dp lower than
        // arrowConstraint alone would place it.
        TunerArrow(
            modifier = Modifier
                .constrainAs(arrows, arrowConstraint(tuner))
                .offset(y = 16.dp),
            cents = cents
        )

        // The green zone needs a detected frequency above 0 and cents strictly between -10 and 10.
        // For example, 9.9 cents is green, 10 cents is not, and a frequency of 0 is never green.
        FrequencyView(
            modifier = Modifier.constrainAs(frequencyView, frequencyConstraint()),
            frequency = frequency,
            enabled = micPermissionGranted,
            greenZone = frequency > 0 && cents > -10 && cents < 10,
            onMicClick = onMicClick,
            onPlayClick = onPlayClick,
        )

        // The toast and the warning are both anchored to frequencyView. Each gets its own hide
        // callback so its content can dismiss itself.
        AnimatedVisibility(
            visible = showToast,
            modifier = Modifier.constrainAs(toast, toastConstraint(frequencyView)),
            content = {ToastContent(toastText, hideToast)}
        )
        // This behaves the same as the toast above, but it shows the warning text string and is
        // driven by showWarning.
        AnimatedVisibility(
            visible = showWarning,
            modifier = Modifier.constrainAs(warning, warningConstraint(frequencyView)),
            content = {WarningContent(warningText, hideWarning)}
        )

        // The scrim under the picker closes it when tapped.
        AnimatedVisibility(
            visible = tunerDropdownOpened,
            modifier = Modifier.constrainAs(dropdown, dropdownConstraint()),
            content = { TunerDropdownContent(hideTunerDropdown) }
        )

        // Any flavor string other than exactly "ultimate" gets the standard picker. Both pickers
        // bind to the same tuning reference and pickerConstraint, and both open with
        // tunerDropdownOpened.
        if (flavor != "ultimate") {
            StandardTuningPickerDropdown(
                modifier = Modifier.constrainAs(tuning, pickerConstraint()),
                show = tunerDropdownOpened,
                selectedInstrument = selectedInstrument,
                chromaticMode = chromaticMode,
                shouldUnlockFeatures = shouldUnlockFeatures,
                numberOfStrings = numberOfStrings,
                selectedTuning = selectedTuning,
                setNumberOfStrings = setNumberOfStrings,
                setTuning = setTuning,
                setChromaticMode = setChromaticMode,
                showProDialog = showProDialog,
                noteLanguage = noteLanguage
            )
        } else {
            // Unlike the standard picker, this one also receives the instruments list and
            // changeInstrumentFamily, so the user can switch instrument families.
            UltimateTuningPickerDropdown(
                modifier = Modifier.constrainAs(tuning, pickerConstraint()),
                showDropdown = tunerDropdownOpened,
                instruments = instruments,
                instrument = selectedInstrument,
                chromaticMode = chromaticMode,
                shouldUnlockFeatures = shouldUnlockFeatures,
                numberOfStrings = numberOfStrings,
                selectedTuning = selectedTuning,
                changeInstrument = changeInstrumentFamily,
                setNumberOfStrings = setNumberOfStrings,
                setTuning = setTuning,
                setChromaticMode = setChromaticMode,
                showProDialog = showProDialog,
                noteLanguage = noteLanguage
            )
        }
    }
}
