/*
 * Holds the tuner screen's state in two parallel forms: an immutable TunerUiState published
 * through a StateFlow, and an older set of LiveData fields, most seeded from Prefs. The StateFlow
 * setters replace one field of a copied state, and only setTargetNote also writes its LiveData
 * counterpart. Account-status flags for ads and purchases are computed from a single LiveData, and
 * the results depend on whether the flavor has locked features. Raw pitch results go through one
 * FrequencyFilter into oldupdateTunerRawData, which picks a note and a cents offset, pushes
 * frequency and cents into the StateFlow and posts a TunerOutput. Construction ends by restoring
 * the saved family, instrument and tuning, falling back to per-flavor defaults if a saved index is
 * out of range.
 */
package com.t4a.guitartuner.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

import com.t4a.guitartuner.BuildConfig
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.models.TuningProvider
import com.t4a.guitartuner.models.tunings.Family
import com.t4a.guitartuner.models.tunings.Instrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.tunerengine.FrequencyFilter
import com.t4a.guitartuner.tunerengine.PitchAnalyser
import com.t4a.guitartuner.tunerengine.TunerNote
import com.t4a.guitartuner.tunerengine.TunerOutput
import com.t4a.guitartuner.tunerengine.TunerTuning
import com.t4a.guitartuner.ui.TunerKeyButton
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.AccountStatus.EARLY_ADOPTER
import com.t4a.guitartuner.utils.AccountStatus.EARLY_BUYER
import com.t4a.guitartuner.utils.AccountStatus.FREE
import com.t4a.guitartuner.utils.AccountStatus.NO_ADS
import com.t4a.guitartuner.utils.AccountStatus.PREMIUM
import com.t4a.guitartuner.utils.AccountStatus.TRIAL
import com.t4a.guitartuner.utils.AccountStatus.UNKNOWN
import com.t4a.guitartuner.utils.DEFAULT_INSTRUMENT
import com.t4a.guitartuner.utils.FLAVOR_WITH_LOCKED_FEATURES
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.findNearestNote
import com.t4a.guitartuner.utils.now

import kotlin.math.log
import kotlin.math.pow
import kotlin.math.round
import kotlin.random.Random

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import timber.log.Timber

private const val BUFFER_MS = 500L

/**
 * Prefs is kept for reads during pitch processing. tuningProvider is used only in init, to resolve
 * the saved selection indices.
 */
class TunerViewModel(
    private val prefs: Prefs,
    tuningProvider: TuningProvider
) : ViewModel() {
    // State flows
    private val _tunerUiState: MutableStateFlow<TunerUiState> = MutableStateFlow(
        TunerUiState()
    )
    val tunerUiState: StateFlow<TunerUiState> = _tunerUiState.asStateFlow()
    fun toggleTunerDropdown() = _tunerUiState.update { currentState ->
        currentState.copy(tunerDropdownOpened = !currentState.tunerDropdownOpened)
    }

    /**
     * The new value goes into the StateFlow and fires the one-shot popup trigger.
     * old_stringDetectionEnabled is not touched, so the two string-detection flags can diverge.
     */
    fun toggleStringDetection() = _tunerUiState.update { currentState ->
        val stringDetectionValue = !currentState.stringDetection
        Timber.d("Changing stringDetection to $stringDetectionValue")
        oldshowStringDetectionPopup(stringDetectionValue)
        currentState.copy(stringDetection = stringDetectionValue)
    }

    fun toggleShowAdditionalInfo() = _tunerUiState.update { currentState ->
        currentState.copy(showAdditionalInformation = !currentState.showAdditionalInformation)
    }

    fun toggleLeftHandedMode() = _tunerUiState.update { currentState ->
        currentState.copy(leftHandedMode = !currentState.leftHandedMode)
    }

    /**
     * This is the one StateFlow setter that keeps the LiveData in step. The old target note is
     * what oldupdateTunerRawData reads when string detection is off.
     */
    fun setTargetNote(n: Note) {
        old_targetNote.value = n
        _tunerUiState.update { currentState ->
            currentState.copy(targetNote = n)
        }
    }

    fun setTargetNote(n: String) = setTargetNote(Note(n))

    fun setFrequency(frequency: Double) = _tunerUiState.update { currentState ->
        currentState.copy(frequency = frequency)
    }

    fun setCents(cents: Double) = _tunerUiState.update { currentState ->
        currentState.copy(cents = cents)
    }

    fun setReferenceFrequency(referenceFrequency: Int) = _tunerUiState.update { currentState ->
        currentState.copy(referenceFrequency = referenceFrequency)
    }

    fun setSensitivity(sensitivity: Int) = _tunerUiState.update { currentState ->
        currentState.copy(sensitivity = sensitivity)
    }

    fun setTuning(tuning: Tuning) = _tunerUiState.update { currentState ->
        currentState.copy(selectedTuning = tuning)
    }

    fun setSelectedString(selectedString: Int) = _tunerUiState.update { currentState ->
        currentState.copy(selectedString = selectedString)
    }


    /**
     * Starts as true, unlike old_startingSequenceFinished, which starts as false.
     */
    private val old_startingAdLoaded = MutableLiveData(true)
    val oldstartingAdLoaded: LiveData<Boolean> get() = old_startingAdLoaded
    fun oldsetStartingAdLoaded(value: Boolean) {
        old_startingAdLoaded.value = value
    }

    private val old_startingSequenceFinished = MutableLiveData(false)
    val oldstartingSequenceFinished: LiveData<Boolean> get() = old_startingSequenceFinished
    fun oldsetStartingSequenceFinished(value: Boolean) {
        old_startingSequenceFinished.value = value
    }

    val oldmicPermissionGranted = MutableLiveData<Boolean>()
    val gdprCanShowAds = MutableLiveData(false)
    /**
     * Seeded from the stored account type, so every status-derived flag below has a value before
     * any call to oldsetAccountStatus.
     */
    private val old_accountStatus = MutableLiveData(prefs.accountType)
    val oldaccountStatus: LiveData<AccountStatus> get() = old_accountStatus
    fun oldsetAccountStatus(value: AccountStatus) {
        old_accountStatus.value = value
    }

    /**
     * Each map below recomputes whenever oldsetAccountStatus changes the status, and every branch
     * lists all seven statuses exhaustively. Ads depend on the status alone, not on the flavor.
     */
    val oldshowAds: LiveData<Boolean> = oldaccountStatus.map { accountType ->
        when (accountType) {
            FREE, EARLY_ADOPTER, TRIAL, UNKNOWN -> true
            PREMIUM, NO_ADS, EARLY_BUYER -> false
        }
    }

    /**
     * When FLAVOR_WITH_LOCKED_FEATURES contains "ultimate", only PREMIUM, EARLY_ADOPTER,
     * EARLY_BUYER and TRIAL unlock features. Otherwise every status unlocks them.
     */
    val oldunlockFeatures: LiveData<Boolean> = oldaccountStatus.map { accountType ->
        if ("ultimate" in FLAVOR_WITH_LOCKED_FEATURES) {
            when (accountType) {
                FREE, NO_ADS, UNKNOWN -> false
                PREMIUM, EARLY_ADOPTER, EARLY_BUYER, TRIAL -> true
            }
        } else {
            when (accountType) {
                FREE, EARLY_ADOPTER, TRIAL, NO_ADS, PREMIUM, EARLY_BUYER, UNKNOWN -> true
            }
        }
    }

    /**
     * In the locked-features case, NO_ADS can still purchase. In the other case, NO_ADS joins
     * PREMIUM and EARLY_BUYER as unable to purchase.
     */
    val oldcanPurchase: LiveData<Boolean> = oldaccountStatus.map { accountType ->
        if ("ultimate" in FLAVOR_WITH_LOCKED_FEATURES) {
            when (accountType) {
                FREE, EARLY_ADOPTER, NO_ADS, TRIAL, UNKNOWN -> true
                PREMIUM, EARLY_BUYER -> false
            }
        } else {
            when (accountType) {
                FREE, EARLY_ADOPTER, TRIAL, UNKNOWN -> true
                NO_ADS, PREMIUM, EARLY_BUYER -> false
            }
        }
    }

    /**
     * Outside the locked-features case, this yields false for every status. Inside it, only FREE,
     * TRIAL and UNKNOWN yield true.
     */
    val oldcanPurchasePremium: LiveData<Boolean> = oldaccountStatus.map { accountType ->
        if ("ultimate" in FLAVOR_WITH_LOCKED_FEATURES) {
            when (accountType) {
                FREE, TRIAL, UNKNOWN -> true
                PREMIUM, NO_ADS, EARLY_ADOPTER, EARLY_BUYER -> false
            }
        } else {
            when (accountType) {
                PREMIUM -> false
                FREE, NO_ADS, EARLY_ADOPTER, TRIAL, UNKNOWN, EARLY_BUYER -> false
            }
        }
    }

    /**
     * Differs from oldcanPurchasePremium in the locked-features case only by NO_ADS, which may buy
     * the upgrade but not premium.
     */
    val oldcanPurchaseUpgrade: LiveData<Boolean> = oldaccountStatus.map { accountType ->
        if ("ultimate" in FLAVOR_WITH_LOCKED_FEATURES) {
            when (accountType) {
                FREE, NO_ADS, TRIAL, UNKNOWN -> true
                PREMIUM, EARLY_BUYER, EARLY_ADOPTER -> false
            }
        } else {
            when (accountType) {
                PREMIUM -> false
                FREE, NO_ADS, EARLY_ADOPTER, TRIAL, UNKNOWN, EARLY_BUYER -> false
            }
        }
    }

    private val old_removeAdsButtonVisible = MutableLiveData(false)
    /**
     * Exposed as MutableLiveData, so callers can write it directly as well as through
     * oldshowRemoveAdsButton.
     */
    val oldremoveAdsButtonVisible: MutableLiveData<Boolean> get() = old_removeAdsButtonVisible
    fun oldshowRemoveAdsButton(value: Boolean = true) {
        old_removeAdsButtonVisible.value = value
    }

    private val old_adsShown = MutableLiveData(0)
    val oldadsShown: LiveData<Int> get() = old_adsShown

    private val old_targetNote = MutableLiveData(Note("A4"))
    val oldtargetNote: LiveData<Note> get() = old_targetNote

    private val old_currentNote: MutableLiveData<Note> = MutableLiveData(Note("A4"))
    val oldcurrentNote: LiveData<Note> get() = old_currentNote

    private val old_showAdditionalInfo: MutableLiveData<Boolean> =
        MutableLiveData(prefs.showAdditionalInfo)
    val oldshowAdditionalInfo: LiveData<Boolean> get() = old_showAdditionalInfo

    private val old_stringDetectionEnabled = MutableLiveData(prefs.stringDetection)
    val oldstringDetectionEnabled: LiveData<Boolean> get() = old_stringDetectionEnabled

    private val old_chromaticModeEnabled = MutableLiveData(prefs.chromaticMode)
    val oldchromaticModeEnabled: LiveData<Boolean> get() = old_chromaticModeEnabled

    private val old_warningsShowed = MutableLiveData<HashMap<String, Boolean>>()
    val oldwarningsShowed: LiveData<HashMap<String, Boolean>> get() = old_warningsShowed

    /**
     * Starts at 1, not 0, before anything selects a family.
     */
    private val old_displayedFamilyIndex = MutableLiveData(1)
    val olddisplayedFamilyIndex: LiveData<Int> get() = old_displayedFamilyIndex

    private val old_interstitialCounter = MutableLiveData(0)
    val oldinterstitialCounter: LiveData<Int> get() = old_interstitialCounter

    private val old_leftHandedModeEnabled = MutableLiveData(prefs.leftHandedDisplay)
    val oldleftHandedModeEnabled: LiveData<Boolean> get() = old_leftHandedModeEnabled

    /**
     * Has no initial value, so observers receive nothing until a string is set or posted.
     */
    private val old_selectedString = MutableLiveData<Int>()
    val oldselectedString: LiveData<Int> get() = old_selectedString


    private val old_frequency = MutableLiveData<Double>()
    val oldfrequency: LiveData<Double> get() = old_frequency

    private val old_cents = MutableLiveData<Double>()
    val oldcents: LiveData<Double> get() = old_cents

    private val old_showStringDetectionPopup = MutableLiveData<Boolean>()
    val oldshowStringDetectionPopup: LiveData<Boolean> get() = old_showStringDetectionPopup

    // preferences backed livedata
    private val old_sensitivity = MutableLiveData(prefs.sensitivity)
    val oldsensitivity: LiveData<Int> get() = old_sensitivity

    /**
     * Recomputed on each sensitivity change through FrequencyFilter's own mapping.
     */
    val oldprobabilityThreshold = old_sensitivity.map { FrequencyFilter.probabilityThreshold(it) }

    /**
     * Sensitivity below 20 or at 80 and above both give 0.2, while 20 through 79 give 0.01. For
     * example, 50 maps to 0.01 and 80 maps to 0.2.
     */
    val oldsilenceThreshold = old_sensitivity.map { sensitivity ->
        if (sensitivity < 20) {
            return@map (0.2f)
        } else if (sensitivity < 80) {
            return@map (0.01f)
        } else {
            return@map (0.2f)
        }
    }
    private val old_selectedFamily = MutableLiveData<Family>()
    val oldselectedFamily: LiveData<Family> get() = old_selectedFamily
    fun oldsetSelectedFamily(value: Family) {
        old_selectedFamily.value = value
    }

    private val old_selectedInstrument = MutableLiveData<Instrument>()
    val oldselectedInstrument: LiveData<Instrument> get() = old_selectedInstrument
    fun oldsetSelectedInstrument(value: Instrument) {
        old_selectedInstrument.value = value
    }

    private val old_selectedTuning = MutableLiveData<Tuning>()
    val oldselectedTuning: LiveData<Tuning> get() = old_selectedTuning
    fun oldsetSelectedTuning(value: Tuning) {
        old_selectedTuning.value = value
    }

    private val old_selectedTunerTuning = MutableLiveData<TunerTuning>()
    val oldselectedTunerTuning: LiveData<TunerTuning> get() = old_selectedTunerTuning
    fun oldsetSelectedTunerTuning(value: TunerTuning) {
        old_selectedTunerTuning.value = value
    }

    private val old_targetTuningNote = MutableLiveData(TunerNote("A4"))
    val oldtargetTuningNote: LiveData<TunerNote> get() = old_targetTuningNote
    fun oldsetTargetTuningNote(n: TunerNote) {
        old_targetTuningNote.value = n
    }

    private fun oldshowStringDetectionPopup(enabled: Boolean) {
        old_showStringDetectionPopup.value = enabled //reset to null right after, so it acts as a one-shot trigger
        old_showStringDetectionPopup.value = null
    }

    /**
     * A null count becomes 0 instead of 1, so counting starts only once the field holds a number.
     * Its initial value of 0 avoids this.
     */
    fun oldincrementAdsShown() {
        old_adsShown.value = old_adsShown.value?.plus(1) ?: 0 //increment adsShown
    }

    /**
     * Uses postValue, so it can be called off the main thread, but the reset lands asynchronously
     * and a read right after may still see the old count.
     */
    fun oldresetAdsShown() {
        old_adsShown.postValue(0) //reset the "adsShown" LiveData to 0
    }

    /**
     * Same null-to-0 rule as oldincrementAdsShown. It is only reached from oldonTuningHeadClicked.
     */
    private fun oldincrementInterstitialCounter() {
        old_interstitialCounter.value = old_interstitialCounter.value?.plus(1) ?: 0
    }

    fun oldresetInterstitialCounter() {
        old_interstitialCounter.value = 0 // reset interstitial Ads shown to 0
    }

    fun oldsetTargetNote(n: Note) {
        old_targetNote.value = n
    }

    fun oldsetTargetNote(n: String) {
        old_targetNote.value = Note(n)
    }

    fun oldsetCurrentNote(n: Note) {
        old_currentNote.value = n
    }

    /**
     * Posts only while string detection or chromatic mode is on, so a note from a background
     * thread is dropped while the user is tuning a fixed target string.
     */
    fun oldpostCurrentNote(n: Note) {
        if (oldstringDetectionEnabled.value == true || oldchromaticModeEnabled.value == true)
            old_currentNote.postValue(n)
    }

    /**
     * Forces string detection on because oldupdateTunerRawData only checks chromatic mode inside
     * the string-detection branch. Without this, chromatic mode would have no effect.
     */
    fun oldsetChromaticModeEnabled(m: Boolean) {
        old_chromaticModeEnabled.value = m
        old_stringDetectionEnabled.value = true
    }

    fun oldsetCurrentNote(n: String) = oldsetCurrentNote(Note(n))

    fun oldSetSensitivity(s: Int) {
        old_sensitivity.value = s
    }

    fun oldsetLeftHandedMode(l: Boolean) {
        old_leftHandedModeEnabled.value = l
    }

    /**
     * LiveData notifies observers on every setValue, even when the value is equal, so the check
     * avoids a redundant emission.
     */
    fun oldsetStringDetection(enabled: Boolean) {
        if (old_stringDetectionEnabled.value != enabled) //only update when the value changes
            old_stringDetectionEnabled.value = enabled
    }

    /**
     * A null value becomes false, not true, so the first toggle of an unset flag disables
     * detection.
     */
    fun oldtoggleStringDetection() {
        val enabled = old_stringDetectionEnabled.value?.not() ?: false
        Timber.d("Changing stringDetection to $enabled")
        old_stringDetectionEnabled.value = enabled
        oldshowStringDetectionPopup(enabled)
    }

    fun oldsetAdditionalInfo(enabled: Boolean) {
        old_showAdditionalInfo.value = enabled
    }

    /**
     * Tapping a tuning head switches to manual mode. Detection is turned off with the popup
     * trigger fired, the interstitial counter advances only while ads are shown, and the tapped
     * string and note become the targets. Only the old selected-string LiveData is updated, not
     * the StateFlow's selectedString.
     */
    fun oldonTuningHeadClicked(button: TunerKeyButton) {
        // Disable string detection if it is on
        if (oldstringDetectionEnabled.value == true) {
            oldshowStringDetectionPopup(false)
            oldsetStringDetection(false)
        }
        if (oldshowAds.value == true) oldincrementInterstitialCounter()
        button.resetAnimation()
        oldsetSelectedString(button.stringNumber)
        setTargetNote(button.note)
    }

    fun oldsetFrequency(f: Double) {
        old_frequency.value = f
    }

    fun oldsetCents(c: Double) {
        old_cents.value = c
    }

    fun oldsetSelectedString(string: Int) {
        old_selectedString.value = string
    }

    fun oldpostSelectedString(string: Int) {
        old_selectedString.postValue(string)
    }

    /**
     * With no argument, re-sends the current old target note through setTargetNote so the
     * StateFlow gets it too. The `!!` relies on the field starting at A4.
     */
    fun oldupdateTargets(note: Note? = null) {
        if (note == null) {
            setTargetNote(oldtargetNote.value!!)
        } else {
            setTargetNote(note)
        }
    }

    /**
     * A single filter instance serves every call of oldupdateTunerRawData for the life of the
     * ViewModel.
     */
    private val frequencyFilter = FrequencyFilter()

    /**
     * The StateFlow updates are safe from any thread, and the TunerOutput is sent with postValue,
     * so this can run on the audio thread. The note defaults to A4 with 0 cents if the branch it
     * takes finds no tuning or target note.
     */
    fun oldupdateTunerRawData(pitchResult: PitchAnalyser.PitchResult) {
        run {
            val (status, avgFrequency, mostProbable, avgRMS) = frequencyFilter.filter(pitchResult)

            val frequency = avgFrequency
            var note = TunerNote("A4")
            var s = 0.0

            if (old_stringDetectionEnabled.value == true) {
                if (old_chromaticModeEnabled.value == true) {
                    // Chromatic mode snaps to the nearest note for the reference tuning. Kotlin's
                    // % keeps the sign, so -1230 cents becomes -30 and 1230 becomes 30.
                    note = findNearestNote(frequency, prefs.referenceTuning)
                    val centsDev = note.findCents(frequency) % 1200
                    s = centsDev
                } else {
                    // Picks the string in the selected tuning whose note is closest to the
                    // frequency and measures cents against it, with the same % 1200 fold.
                    old_selectedTuning.value?.let {
                        val index = it.findClosestNoteIndex(
                            frequency,
                            prefs.referenceTuning
                        )
                        val n = it.notesArray[index]
                        note = TunerNote(n.baseName)
                        val centsDev = n.findCents(frequency, prefs.referenceTuning) % 1200
                        s = centsDev
                    }
                }
            } else {
                old_targetNote.value?.let {
                    note = TunerNote(it.baseName)
                    val centsOff = it.findCents(frequency, prefs.referenceTuning)
                    // Folds the offset to within about half an octave of the target by subtracting
                    // the nearest whole number of octaves. For example, 1230 gives rint(1.025) =
                    // 1, leaving 30, and -1190 gives rint(-0.99) = -1, leaving 10. Math.rint
                    // rounds halves to even, so exactly 600 stays 600 while 1800 becomes -600.
                    s = centsOff - (Math.rint(centsOff / 1200) * 1200)
                }
            }
            val tunerOutput = TunerOutput(status, note, frequency, s, mostProbable, avgRMS)

            // Frequency and cents reach the UI state immediately, while the full TunerOutput
            // arrives later on the main thread through postValue.
            setFrequency(frequency)
            setCents(s)
            oldtunerOutput.postValue(tunerOutput)

        }
    }

    /**
     * Declared after its user, but property initializers run during construction, so it exists
     * before oldupdateTunerRawData can be called.
     */
    val oldtunerOutput = MutableLiveData<TunerOutput>()

    // MISC INIT FUNCTIONS
    init {
        // The three lookups run in order, because each reads back the value the previous setter
        // just stored. setValue applies immediately, which makes the `!!` reads see it.
        try { //retrieve previous selections
            oldsetSelectedFamily(tuningProvider.tuningCollection.tuningCollection[prefs.lastFamilySelected])
            oldsetSelectedInstrument(oldselectedFamily.value!!.instruments[prefs.lastInstrumentSelected])
            oldsetSelectedTuning(oldselectedInstrument.value!!.tunings[prefs.lastTuningSelected])
        } catch (e: IndexOutOfBoundsException) {
            //Something went wrong, everything is reset
            Timber.d("DebugTuningClick : we had to reset everything, shouldn't happen now")
            // Resets the stored selection in Prefs so the next launch does not hit the same bad
            // indices.
            prefs.setDefaultInstrument()
            // DEFAULT_INSTRUMENT[BuildConfig.FLAVOR] holds the family, instrument and tuning
            // indices in that order, and it overwrites any partial selection made above.
            oldsetSelectedFamily(tuningProvider.tuningCollection.tuningCollection[DEFAULT_INSTRUMENT[BuildConfig.FLAVOR]!![0]])
            oldsetSelectedInstrument(oldselectedFamily.value!!.instruments[DEFAULT_INSTRUMENT[BuildConfig.FLAVOR]!![1]])
            oldsetSelectedTuning(oldselectedInstrument.value!!.tunings[DEFAULT_INSTRUMENT[BuildConfig.FLAVOR]!![2]])
        }
    }
}
