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
import androidx.constraintlayout.compose.ConstraintLayoutScope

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
import com.t4a.guitartuner.utils.round

/**
 * Builds the main tuner screen inside a given ConstraintLayoutScope from plain state values and
 * callbacks. invoke() must run inside that layout's content.
 */
class MainScreenConstraintLayout2 (
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val showAdditionalInfo: Boolean,
    private val targetNote: Note,
    private val referenceFrequency: Int,
    private val shouldShowAds: Boolean,
    private val chromaticMode: Boolean,
    private val cents: Double,
    private val noteLanguage: NoteLanguages,
    private val instrumentName: String,
    private val leftHanded: Boolean,
    private val selectedString: Int,
    private val onNoteClick: (Int, Int) -> Unit,
    private val notes: List<Note>,
    private val deviceCurrentWidth: Int,
    private val showProDialog: () -> Unit,
    private val frequency: Double,
    private val micPermissionGranted: Boolean,
    private val onMicClick: () -> Unit,
    private val onPlayClick: () -> Unit,
    private val showToast: Boolean,
    private val showWarning: Boolean,
    private val flavor: String,
    private val tunerDropdownOpened: Boolean,
    private val selectedInstrument: NewInstrument,
    private val shouldUnlockFeatures: Boolean,
    private val numberOfStrings: Int,
    private val selectedTuning: Tuning,
    private val setNumberOfStrings: (Int) -> Unit,
    private val setTuning: (Int, String, Int) -> Unit,
    private val setChromaticMode: () -> Unit,
    private val instruments: List<NewInstrument>,
    private val changeInstrumentFamily: (Int) -> Unit,
    private val toastText: Int,
    private val hideToast: () -> Unit,
    private val warningText: String,
    private val hideWarning: () -> Unit,
    private val hideTunerDropdown: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The helper hash is read before reset() because reset() clears the scope and the value is
        // needed for the comparison after all children are placed.
        val helpersChanged = scope.helpersHashCode
        scope.reset()

        with(scope) {
            // createRefs destructuring supports at most 16 references, and twelve are taken here.
            // Refs that a branch below leaves unplaced stay unused.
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
            ) = scope.createRefs()
            // This guideline sits halfway up the layout, and the tuner is anchored to it.
            val midpoint = scope.createGuidelineFromBottom(0.5f)

            // Example: a note with octave 4 gives its formatted name followed by a smaller "4"
            // (18sp) shifted down by 10%. Notes without an octave get the name only.
            val targetNoteString = AnnotatedString.Builder().apply {
                append(formatNote(targetNote, noteLanguage, false))
                if (targetNote.hasOctave) {
                    withStyle(style = SpanStyle(baselineShift = BaselineShift(-.10f), fontSize = 18.sp)){
                        append(targetNote.octave.toString())
                    }
                }
            }.toAnnotatedString()
            // The label is the target note's frequency rounded to two decimals with "Hz" appended,
            // and it is shown only when showAdditionalInfo is set.
            val label = if (showAdditionalInfo) {
                "${round(getNoteFrequency(targetNote, referenceFrequency), 2)}Hz"
            } else {
                null
            }
            TargetNoteView(
                modifier = Modifier.constrainAs(targetNoteText, targetNoteConstraint(tuner, shouldShowAds, adView)),
                text = targetNoteString,
                label = label
            )

            TunerView(
                modifier = Modifier.constrainAs(tuner, tunerConstraint(midpoint)),
                showAdditionalInfo = showAdditionalInfo
            )

            // Only one of chromaticView or instrumentView is placed per pass. The chromatic view
            // is constrained between the tuner and frequencyView.
            if (chromaticMode) {
                ChromaticView(
                    modifier = Modifier.constrainAs(chromaticView, chromaticConstraint(tuner, frequencyView)),
                    targetNote = targetNote,
                    percentageOff = cents,
                    noteLanguage = noteLanguage
                )
            } else {
                InstrumentView(
                    modifier = Modifier.constrainAs(instrumentView, instrumentConstraint(tuner)),
                    instrumentName = instrumentName,
                    leftHanded = leftHanded,
                    selectedString = selectedString,
                    onNoteClick = onNoteClick,
                    notes = notes,
                    noteLanguage = noteLanguage,
                )
            }

            // adView always gets a composable, either the ad or a hidden Box, because
            // targetNoteConstraint anchors to adView even when no ads are shown.
            if (shouldShowAds) {
                // In previews a placeholder Box stands in for the AndroidView, so the preview
                // renders without creating the platform view.
                if (LocalInspectionMode.current) {
                    Box(modifier = Modifier.constrainAs(adView, hiddenPlaceholderConstraint()))
                } else {
                    AndroidView(
                        factory = adWidthConstraint(deviceCurrentWidth),
                        modifier = Modifier.constrainAs(adView, adPlaceholderConstraint())
                    )
                }

                // The remove-ads button exists only alongside the ad and is anchored to adView.
                // The corner radii are float pixel values, and only the bottom corners are
                // rounded.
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
                            text = stringResource(R.string.remove_ads_button_label),
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                )
            } else {
                Box(modifier = Modifier.constrainAs(adView, hiddenPlaceholderConstraint()))
            }

            // The 16dp offset is applied after constraints, so it moves the arrow without shifting
            // anything constrained to it.
            TunerArrow(
                modifier = Modifier
                    .constrainAs(arrows, arrowConstraint(tuner))
                    .offset(y = 16.dp),
                percentageOff = cents
            )

            FrequencyView(
                modifier = Modifier.constrainAs(frequencyView, frequencyConstraint()),
                frequency = frequency,
                micPermissionGranted = micPermissionGranted,
                onMicClick = onMicClick,
                onPlayClick = onPlayClick,
            )

            // The toast and the warning are animated independently and are both anchored to
            // frequencyView, so they can be visible at the same time.
            AnimatedVisibility(
                visible = showToast,
                modifier = Modifier.constrainAs(toast, toastConstraint(frequencyView)),
                content = {ToastContent(toastText, hideToast)}
            )
            AnimatedVisibility(
                visible = showWarning,
                modifier = Modifier.constrainAs(warning, warningConstraint(frequencyView)),
                content = {WarningContent(warningText, hideWarning)}
            )

            // The dropdown ref is placed only for flavors other than "ultimate"; in the "ultimate"
            // flavor it stays unused.
            if (flavor != "ultimate") {
                AnimatedVisibility(
                    visible = tunerDropdownOpened,
                    modifier = Modifier.constrainAs(dropdown, dropdownConstraint()),
                    content = { TunerDropdownContent(hideTunerDropdown) }
                )
            }

            if (flavor != "ultimate") {
                // Both pickers pass groupIndex to setTuning as a String, converted in the lambda.
                StandardTuningPickerDropdown(
                    modifier = Modifier.constrainAs(tuning, pickerConstraint()),
                    showDropdown = tunerDropdownOpened,
                    instrument = selectedInstrument,
                    chromaticMode = chromaticMode,
                    shouldUnlockFeatures = shouldUnlockFeatures,
                    numberOfStrings = numberOfStrings,
                    selectedTuning = selectedTuning,
                    setNumberOfStrings = setNumberOfStrings,
                    setTuning = {noteGroupIndex, groupIndex, index -> setTuning(noteGroupIndex, groupIndex.toString(), index)},
                    setChromaticMode = setChromaticMode,
                    showProDialog = showProDialog,
                    noteLanguage = noteLanguage
                )
            } else {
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
                    setTuning = {noteGroupIndex, groupIndex, index -> setTuning(noteGroupIndex, groupIndex.toString(), index)},
                    setChromaticMode = setChromaticMode,
                    showProDialog = showProDialog,
                    noteLanguage = noteLanguage
                )
            }
        }

        // Guidelines and other helpers created in this pass change helpersHashCode; when it
        // differs from the previous pass, onHelpersChanged lets the layout know its constraints
        // must be measured again.
        if (scope.helpersHashCode != helpersChanged) {
            onHelpersChanged()
        }
    }
}
