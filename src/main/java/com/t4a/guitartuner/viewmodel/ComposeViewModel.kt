/*
 * Drives the tuner screen through five StateFlows: tuner UI, tuner output, settings, dialogs and
 * toast. Each has a private mutable flow and a read-only view. The init block restores the
 * instrument, string count and tuning from Prefs, falling back to the first entries of the tuning
 * data. A tuner thread runs only once both setUpTuner and startTuner have been called, and it
 * feeds onNewPitch, which turns each pitch into a target note and cents. Settings and tuning
 * changes update the flows first and then persist to Prefs. setTuning also reloads the string
 * samples into a SoundPool that onCleared releases.
 */
package com.t4a.guitartuner.viewmodel

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.t4a.guitartuner.R
import com.t4a.guitartuner.models.NewTuningProvider
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.tunerengine.FrequencyFilter
import com.t4a.guitartuner.tunerengine.PitchAnalyser
import com.t4a.guitartuner.tunerengine.TunerRunnable
import com.t4a.guitartuner.ui.dialogs.InfoDialogs
import com.t4a.guitartuner.utils.NoteFormatter
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.findNearestNote
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * The instrument and tuning on screen. selectedInstrument is the instrument shown in the picker,
 * instrumentName the key of the head drawn for the tuning ("guitar6", "ukulele", ...).
 */
data class TunerUiState(
    val selectedInstrument: String,
    val numberOfStrings: Int,
    val instrumentName: String,
    val tuning: Tuning,
    val chromaticMode: Boolean,
    val selectedString: Int = 0,
    val showWarning: Boolean = false,
    val tunerDropdownOpened: Boolean = false
)

/**
 * frequency carries whatever the filter returned. A value of 0 or below means no pitch, and then
 * cents is 0 and targetNote is kept.
 */
data class TunerOutputState(val targetNote: Note, val cents: Double = 0.0, val frequency: Double = 0.0)

/**
 * Mirrors Prefs: stringDetection is stored as isAutoTuning and referenceFrequency as
 * pitchStandard.
 */
data class SettingsState(
    val showAdditionalInformation: Boolean,
    val leftHandedMode: Boolean,
    val referenceFrequency: Int,
    val stringDetection: Boolean,
    val sensitivity: Int,
    val notationLanguage: NoteLanguages
)

/**
 * showInfoDialog is null while no info dialog is open.
 */
data class DialogState(
    val showProDialog: Boolean = false,
    val showRateDialog: Boolean = false,
    val showInfoDialog: InfoDialogs? = null,
    val showDebugDialog: Boolean = false
)

data class ToastState(val showToast: Boolean = false, @StringRes val toastText: Int = R.string.empty_string)

class ComposeViewModel(
    private val newTuningProvider: NewTuningProvider,
    private val prefs: Prefs,
    private val context: Context,
    private val noteFormatter: NoteFormatter
) : ViewModel() {

    /**
     * Both tuner flows are assigned in the init block, because their first values depend on the
     * stored choice and the tuning data.
     */
    private val _tunerUiState: MutableStateFlow<TunerUiState>
    val tunerUiState: StateFlow<TunerUiState>

    private val _tunerOutputState: MutableStateFlow<TunerOutputState>
    val tunerOutputState: StateFlow<TunerOutputState>

    /**
     * NoteLanguages.valueOf needs the stored noteLanguage to be exactly an enum name, such as
     * "Standard" or "Solfege"; any other string throws here.
     */
    private val _settingsState = MutableStateFlow(
        SettingsState(
            showAdditionalInformation = prefs.isAdditionalInfo,
            leftHandedMode = prefs.isLeftHandedMode,
            referenceFrequency = prefs.referenceTuning,
            stringDetection = prefs.isAutoTuning,
            sensitivity = prefs.sensitivity,
            notationLanguage = NoteLanguages.valueOf(prefs.noteLanguage)
        )
    )
    val settingsState: StateFlow<SettingsState> = _settingsState.asStateFlow()

    private val _dialogState = MutableStateFlow(DialogState())
    val dialogState: StateFlow<DialogState> = _dialogState.asStateFlow()

    private val _toastState = MutableStateFlow(ToastState())
    val toastState: StateFlow<ToastState> = _toastState.asStateFlow()

    /**
     * Kept in step with the sensitivity setting, because setSensitivity recomputes the threshold.
     */
    private val frequencyFilter = FrequencyFilter().apply {
        probabilityThreshold = FrequencyFilter.probabilityThreshold(prefs.sensitivity)
    }

    /**
     * Both flags must be true before a thread is launched: tunerSetUp is set once by setUpTuner
     * and tunerStarted follows startTuner and stopTuner.
     */
    private var tunerSetUp = false
    private var tunerStarted = false
    /**
     * Non-null while a launched thread is current; launchTuner checks it to avoid starting a
     * second thread.
     */
    private var tunerThread: Thread? = null

    init {
        // The stored choice, or the first instrument, variant and tuning of the data.
        val instrument = instrument(prefs.selectedInstrument)
        // The variant is matched by string count. first() requires the data to have at least one
        // instrument, one variant and one tuning.
        val variant = instrument.variants.firstOrNull { it.strings == prefs.selectedStrings } ?: instrument.variants.first()
        val tuning = variant.tunings.firstOrNull { it.name == prefs.selectedTuning } ?: variant.tunings.first()
        _tunerUiState = MutableStateFlow(
            TunerUiState(
                selectedInstrument = instrument.name,
                numberOfStrings = variant.strings,
                instrumentName = instrumentName(instrument, variant.strings),
                tuning = tuning,
                chromaticMode = prefs.isChromaticMode
            )
        )
        tunerUiState = _tunerUiState.asStateFlow()
        // The target note starts at string 0, which matches the selectedString default.
        _tunerOutputState = MutableStateFlow(TunerOutputState(tuning.getNote(0)))
        tunerOutputState = _tunerOutputState.asStateFlow()
    }

    /**
     * An unknown name, for example from stale Prefs, falls back to the first instrument.
     */
    private fun instrument(name: String): NewInstrument =
        newTuningProvider.instruments.firstOrNull { it.name == name } ?: newTuningProvider.instruments.first()

    /** The key of the instrument's head: the name, with the string count when it has several variants. */
    private fun instrumentName(instrument: NewInstrument, strings: Int) =
        if (instrument.variants.size > 1) "${instrument.name}$strings" else instrument.name

    // Tuner engine

    /** The microphone may be used; called on every composition while the permission is granted. */
    fun setUpTuner() {
        // Nothing in this class resets tunerSetUp, so repeated calls from recomposition return
        // here.
        if (tunerSetUp) return
        tunerSetUp = true
        // Covers startTuner having been called before the permission arrived.
        if (tunerStarted) launchTuner()
    }

    fun startTuner() {
        tunerStarted = true
        // Without setUpTuner the start is only remembered, and setUpTuner launches the thread
        // later.
        if (tunerSetUp) launchTuner()
    }

    fun stopTuner() {
        tunerStarted = false
        // Clearing the reference lets the next launchTuner create a fresh thread.
        tunerThread?.interrupt()
        tunerThread = null
    }

    private fun launchTuner() {
        if (tunerThread != null) return
        // The runnable calls onNewPitch from its own thread, not from the main thread.
        val runnable = TunerRunnable().apply { onNewPitchListener = ::onNewPitch }
        tunerThread = Thread(runnable, "TunerThread").apply { start() }
    }

    /**
     * After release the SoundPool cannot play, so playCurrentString must not run after this.
     */
    override fun onCleared() {
        stopTuner()
        soundPool.release()
    }

    /**
     * Runs on the tuner thread for every analysed window: the filtered frequency becomes the
     * target note and the cents off it.
     */
    internal fun onNewPitch(pitchResult: PitchAnalyser.PitchResult) {
        // filter is given each result, and only the frequency it returns is used below.
        val frequency = frequencyFilter.filter(pitchResult).frequency
        // Each state is read once as a snapshot, so a whole window works with consistent values.
        val ui = tunerUiState.value
        val referenceFrequency = settingsState.value.referenceFrequency
        var note = tunerOutputState.value.targetNote
        var cents = 0.0
        // Frequencies of 0 or below skip the search, leaving cents at 0.
        if (frequency > 0) {
            if (ui.chromaticMode) {
                note = findNearestNote(frequency, referenceFrequency)
                // Kotlin's % keeps the dividend's sign: -1300 gives -100 and 1250 gives 50, so
                // results stay within ±1200.
                cents = note.findCents(frequency, referenceFrequency.toDouble()) % 1200
            } else if (settingsState.value.stringDetection) {
                // In string detection the closest string of the tuning becomes both the target and
                // the selected string.
                val index = ui.tuning.findClosestNoteIndex(frequency, referenceFrequency.toDouble())
                note = ui.tuning.getNote(index)
                cents = note.findCents(frequency, referenceFrequency.toDouble()) % 1200
                // The UI flow is updated only when detection moves to another string.
                if (index != ui.selectedString) _tunerUiState.update { it.copy(selectedString = index) }
            } else {
                note = ui.tuning.getNote(ui.selectedString)
                // Worked example: centsOff 1150 gives rint(0.958) = 1 and 1150 - 1200 = -50.
                // centsOff -700 gives rint(-0.583) = -1 and -700 + 1200 = 500.
                val centsOff = note.findCents(frequency, referenceFrequency.toDouble())
                // Folds the deviation to the nearest octave of the target, giving -600..600 cents.
                cents = centsOff - (Math.rint(centsOff / 1200) * 1200)
            }
        }
        // Without a frequency the note is read again inside the update, so a key tapped meanwhile
        // on the main thread is not overwritten.
        _tunerOutputState.update { TunerOutputState(if (frequency > 0) note else it.targetNote, cents, frequency) }
    }

    // Strings and their samples

    private val soundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
        .build()
    /**
     * This must come after soundPool and after the init block, because loadSamples uses both
     * soundPool and tunerUiState.
     */
    private var stringSamples = loadSamples()
    /**
     * Stream ID of the last play. It is 0 before anything has played.
     */
    private var stringSamplePlaying = 0

    /** One sample per string of the tuning, -1 where the file is missing. */
    private fun loadSamples(): List<Int> = tunerUiState.value.tuning.notesArray.map { note ->
        try {
            // The path joins the picker's instrument and the note's sampleName. use closes the
            // descriptor once load has returned a sound ID.
            context.assets.openFd("samples/${tunerUiState.value.selectedInstrument}/${note.sampleName}").use {
                soundPool.load(it, 0)
            }
        } catch (e: IOException) {
            -1
        }
    }

    /** Plays the selected string's sample, at the rate that the reference frequency gives. */
    fun playCurrentString() {
        // getOrNull covers a selected string beyond the sample list, and -1 also marks a missing
        // file.
        val sample = stringSamples.getOrNull(tunerUiState.value.selectedString) ?: -1
        if (sample == -1) return
        // The previous stream is stopped first, so tapping again restarts the sound instead of
        // layering it.
        soundPool.stop(stringSamplePlaying)
        // The rate scales the sample by reference over 440: 432 Hz plays at about 0.982 and 442 Hz
        // at about 1.0045.
        stringSamplePlaying = soundPool.play(sample, 1f, 1f, 1, 0, settingsState.value.referenceFrequency / 440f)
    }

    /**
     * Picking a string by hand turns string detection off, which also shows its toast. Otherwise
     * onNewPitch would move the selection straight back.
     */
    fun onNoteClick(note: Note, string: Int) {
        if (settingsState.value.stringDetection) toggleStringDetection()
        _tunerUiState.update { it.copy(selectedString = string) }
        _tunerOutputState.update { it.copy(targetNote = note) }
    }

    // Tuning picker

    fun toggleTunerDropdown() = _tunerUiState.update { it.copy(tunerDropdownOpened = !it.tunerDropdownOpened) }

    fun hideTunerDropdown() = _tunerUiState.update { it.copy(tunerDropdownOpened = false) }

    /** Shows the instrument's tunings in the picker; the tuning changes only when one is chosen. */
    fun changeInstrumentFamily(instrumentName: String) {
        val instrument = instrument(instrumentName)
        // Only the picker moves: instrumentName, tuning and the target note stay until setTuning.
        _tunerUiState.update { it.copy(selectedInstrument = instrument.name, numberOfStrings = instrument.variants.first().strings) }
    }

    fun setNumberOfStrings(numberOfStrings: Int) = _tunerUiState.update { it.copy(numberOfStrings = numberOfStrings) }

    /**
     * Chromatic mode is left and the first string selected, and the warning appears when the
     * tuning's warning text is non-empty.
     */
    fun setTuning(instrumentName: String, strings: Int, tuning: Tuning) {
        val instrument = instrument(instrumentName)
        _tunerUiState.update {
            it.copy(
                selectedInstrument = instrument.name,
                numberOfStrings = strings,
                instrumentName = instrumentName(instrument, strings),
                tuning = tuning,
                chromaticMode = false,
                selectedString = 0,
                showWarning = tuning.warning.isNotEmpty(),
                tunerDropdownOpened = false
            )
        }
        // Keeps the target note in step with the selectedString reset to 0.
        _tunerOutputState.update { it.copy(targetNote = tuning.getNote(0)) }
        prefs.selectedInstrument = instrument.name
        prefs.selectedStrings = strings
        prefs.selectedTuning = tuning.name
        prefs.isChromaticMode = false
        // Reloaded last, because loadSamples reads the new tuning and instrument from
        // tunerUiState.
        stringSamples = loadSamples()
    }

    /**
     * The tuning is kept; setTuning is what turns chromatic mode off again.
     */
    fun setChromaticMode() {
        _tunerUiState.update { it.copy(chromaticMode = true, tunerDropdownOpened = false) }
        prefs.isChromaticMode = true
    }

    fun hideWarning() = _tunerUiState.update { it.copy(showWarning = false) }

    // Settings

    fun toggleStringDetection() {
        // The new value comes from the snapshot, so the toast, the flow and Prefs all get the same
        // value.
        val enabled = !settingsState.value.stringDetection
        Timber.d("Changing stringDetection to $enabled")
        _settingsState.update { it.copy(stringDetection = enabled) }
        prefs.isAutoTuning = enabled
        // A fresh ToastState is assigned so the text always matches the new setting.
        _toastState.value = ToastState(true,
            if (enabled) R.string.toast_enable_string_detection else R.string.toast_disable_string_detection)
    }

    fun hideToast() = _toastState.update { it.copy(showToast = false) }

    fun toggleShowAdditionalInfo() {
        _settingsState.update { it.copy(showAdditionalInformation = !it.showAdditionalInformation) }
        // Prefs is written from the flow after the toggle, so it stores the value just shown.
        prefs.isAdditionalInfo = settingsState.value.showAdditionalInformation
    }

    fun toggleLeftHandedMode() {
        _settingsState.update { it.copy(leftHandedMode = !it.leftHandedMode) }
        prefs.isLeftHandedMode = settingsState.value.leftHandedMode
    }

    /**
     * onNewPitch reads the reference from settingsState on each window, so the next window already
     * uses it.
     */
    fun setReferenceFrequency(referenceFrequency: Int) {
        _settingsState.update { it.copy(referenceFrequency = referenceFrequency) }
        prefs.setPitchStandard(referenceFrequency)
    }

    fun setSensitivity(sensitivity: Int) {
        _settingsState.update { it.copy(sensitivity = sensitivity) }
        prefs.sensitivity = sensitivity
        // The filter threshold changes immediately, while the tuner thread may be running.
        frequencyFilter.probabilityThreshold = FrequencyFilter.probabilityThreshold(sensitivity)
    }

    fun setNotationLanguage(notationLanguage: NoteLanguages) {
        _settingsState.update { it.copy(notationLanguage = notationLanguage) }
        // The enum name is stored, which is the form the valueOf call during construction reads
        // back.
        prefs.noteLanguage = notationLanguage.name
    }

    // Dialogs

    fun showProDialog() = _dialogState.update { it.copy(showProDialog = true) }
    fun hideProDialog() = _dialogState.update { it.copy(showProDialog = false) }
    fun showRateDialog() = _dialogState.update { it.copy(showRateDialog = true) }
    fun hideRateDialog() = _dialogState.update { it.copy(showRateDialog = false) }
    /**
     * Only one info dialog can be open, and passing a new one replaces the current one.
     */
    fun showInfoDialog(infoDialogs: InfoDialogs) = _dialogState.update { it.copy(showInfoDialog = infoDialogs) }
    fun hideInfoDialog() = _dialogState.update { it.copy(showInfoDialog = null) }
    fun showDebugScreen() = _dialogState.update { it.copy(showDebugDialog = true) }
    fun hideDebugScreen() = _dialogState.update { it.copy(showDebugDialog = false) }
}
