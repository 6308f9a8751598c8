/*
 * Holds ready-made composable lambdas for the main screen. One lambda renders the remove-ads label
 * inside a row. The other draws MainScreen filled with randomly chosen sample values. The sample
 * lambda picks every random value in its own body without remember, so each recomposition draws a
 * fresh set and the screen can change on every redraw.
 */
package com.t4a.guitartuner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.t4a.guitartuner.R
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.nextBooleanWeighted
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Keeping the lambdas as vals of a singleton object means each one is created once and the same
 * instance is reused by every caller.
 */
object ComposableSingletonsMainScreenKt {
    // The `RowScope.() -> Unit`
    internal val lambda_1: @Composable (RowScope.() -> Unit) = @Composable {
        // The label text comes from the remove_ads string resource, so it follows the device
        // locale.
        Text(stringResource(R.string.remove_ads))
    }

    // The `Composable () -> Unit`
    internal val lambda_2: @Composable () -> Unit = @Composable {
        // ── Random sample values passed to MainScreen ──
        val isBassMode = Random.nextBooleanWeighted(0.1f)

        // The range is half-open, so values run from -100.0 up to but not including 100.0 cents.
        val centsOffset = Random.nextDouble(-100.0, 100.0)
        // Picks one NoteLanguages constant through EntriesMappings, uniformly among all entries.
        val randomLanguage = EntriesMappings.entries.random()
        // The sample pitch runs from 20.0 Hz up to just under 1600.0 Hz.
        val randomFrequency = Random.nextDouble(20.0, 1600.0)
        val showFrequency = Random.nextBooleanWeighted(0.9f)
        val showLoading = Random.nextBoolean()
        val showNotes = Random.nextBoolean()
        val randomTuning = Tuning.getDefault().notesArray.random()
        // One of 13 instrument keys, chosen uniformly and independently of the default tuning
        // passed below.
        val instrument = listOf("guitar6", "guitar7", "guitar8", "banjo4", "banjo5", "balalaika", "bass4", "bass5", "bass6", "charango", "mandolin", "ukulele", "violin").random()
        val frequenciesList = Tuning.getDefault().notesArray
        val scaleForm = Random.nextBoolean()
        val selectIndex = (0..Tuning.getDefault().notesArray.size).random()
        val showCentsScale = Random.nextBoolean()
        val stringsCount = Tuning.getDefault().notesArray.size
        val showSemitones = Random.nextBoolean()
        // The IntRange overload is inclusive at both ends, so reference values run from 420 to
        // 460.
        val referenceC4 = Random.nextInt(420..460)
        val showControl = Random.nextBoolean()
        val showTuneing = Tuning.getDefault()
        val _instrument = NewInstrument.getDefault()
        val _strings = listOf(NewInstrument.getDefault())
        val showDetectionThresholdSlider = Random.nextBoolean()
        // The range is inclusive, so both 0 and 100 can be chosen.
        val detectionThreshold = Random.nextInt(0..100)
        val showSkipMeasure = Random.nextBoolean()

        // The flags passed as literals, such as test mode, manual mode and showFlats, stay the
        // same on every draw; only the values above vary.
        com.t4a.guitartuner.ui.MainScreen(
            isTestMode = false,
            manualMode = false,
            lastDetectedNote = null,
            showStringsDropDownMenu = false,

            drawerState = DrawerState(
                if (Random.nextBooleanWeighted(0.0f)) DrawerValue.Open else DrawerValue.Closed,
                confirmStateChange = { true }
            ),
            selectedLanguage = randomLanguage,
            showLoading = showLoading,
            showNote = showNotes,
            bassMode = isBassMode,
            detectedNote = randomTuning,
            cents = centsOffset,
            instrument = instrument,
            frequenciesForInstrument = frequenciesList,
            scaleForm = scaleForm,
            idx = selectIndex,
            detectedFrequency = randomFrequency,
            showCentsScale = showCentsScale,
            showPermissionDeniedBanner = false,
            noteHeight = 0,
            showFlats = false,
            applicationName = "bass_frequencies",
            bannerId = "ultimate",
            showFrequency = showFrequency,
            stringsCount = stringsCount,
            showSemitones = showSemitones,
            referenceC4 = referenceC4,
            autoTune = showControl,
            tuning = showTuneing,
            newInstrument = _instrument,
            instruments = _strings,
            showDetectionThresholdSlider = showDetectionThresholdSlider,
            detectionThreshold = detectionThreshold,
            showSkipMeasure = showSkipMeasure
        )
    }

    /**
     * Private wrapper whose entries property exposes NoteLanguages.entries for the random language
     * pick.
     */
    private object EntriesMappings {
        val entries = NoteLanguages.entries
    }
}
