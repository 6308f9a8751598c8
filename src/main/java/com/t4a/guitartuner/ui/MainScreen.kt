/*
 * Builds the tuner's main screen in two layers. The first MainScreen gets its view models and
 * services through Koin, tracks the microphone permission, and collects each view model state flow
 * into Compose state. It then flattens those fields into plain values and callbacks. The second
 * MainScreen takes only those values and lambdas, so it can render in a preview from its defaults.
 * It starts the tuner on resume and stops it on pause, hands dialog flags to DialogManager, and
 * places the settings menu in a modal drawer around a scaffold with a top bar and body. User
 * actions go back up as view model method references, and new state comes down on the next
 * recomposition.
 */
package com.t4a.guitartuner.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import com.google.android.ump.UserMessagingPlatform
import com.t4a.guitartuner.BuildConfig
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.models.NewTuningProvider
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.ui.dialogs.DialogManager
import com.t4a.guitartuner.ui.dialogs.InfoDialogs
import com.t4a.guitartuner.ui.settingsMenu.SettingsMenu
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.utils.findActivity
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.viewmodel.ComposeMetaViewModel
import com.t4a.guitartuner.viewmodel.ComposeViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import timber.log.Timber

/**
 * Main screen of the app.
 *
 * MainScreen observes ViewModels and provides data to children composables.
 *
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MainScreen() {
    // With no owner argument, koinViewModel takes the current LocalViewModelStoreOwner as the
    // scope for this view model.
    val viewModel = koinViewModel<ComposeViewModel>()
    // Meta view model is scoped to the activity
    val metaViewModel = koinViewModel<ComposeMetaViewModel>(
        viewModelStoreOwner = LocalContext.current as MainActivity
    )
    // Plain injected dependencies rather than view models; the tuning provider supplies the
    // instrument list read below.
    val newTuningProvider = koinInject<NewTuningProvider>()
    val prefs = koinInject<Prefs>()
    // rememberPermissionState keeps the RECORD_AUDIO status across recompositions and updates it
    // when a permission request returns, which recomposes this function.
    val micPermissionState = rememberPermissionState(
        Manifest.permission.RECORD_AUDIO
    )

    // This check runs during composition, not inside an effect. So on every recomposition the
    // current status is reported again, and while the permission is granted setUpTuner is called
    // again.
    if (micPermissionState.status.isGranted) {
        Timber.d("DebugPermission : permission is granted")
        // The flag goes to the activity-scoped meta view model and comes back as
        // metaState.micPermissionGranted, which is what the body receives.
        metaViewModel.setMicPermissionGranted(true)
        viewModel.setUpTuner()
    } else {
        Timber.d("DebugPermission : permission isn't granted")
        metaViewModel.setMicPermissionGranted(false)
    }


    // The scope belongs to this composition and backs the openDrawer lambda, because
    // DrawerState.open is a suspend function and can't be called directly from a click handler.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The activity hosts both the settings intent started from onMicClick and the privacy options
    // form shown by showUmpDialog.
    val activity = context.findActivity()
    // The width is read from the current configuration, so a rotation or window resize recomposes
    // with the new width in dp.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp

    // From ViewModels

    val tuningState by viewModel.tunerUiState.collectAsState()
    // Each collectAsState subscribes to a view model StateFlow. Any new emission recomposes this
    // function and passes the changed fields to the stateless overload again.
    val outputState by viewModel.tunerOutputState.collectAsState()
    val settingsState by viewModel.settingsState.collectAsState()
    val dialogState by viewModel.dialogState.collectAsState()
    val toastState by viewModel.toastState.collectAsState()
    val metaState by metaViewModel.metaState.collectAsState()

    // Derived data

    val allInstrument = newTuningProvider.instruments
    // first throws NoSuchElementException when no instrument's name equals
    // tuningState.selectedInstrument. The selected name must therefore always match an entry of
    // the provider's instrument list.
    val currentInstrument = allInstrument.first { it.name == tuningState.selectedInstrument }

    // The drawer state is remembered here and shared by the drawer in the stateless overload and
    // by the openDrawer lambda, so both act on one open or closed value.
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Named arguments select the stateless overload. onNoteClick swaps the argument order: the
    // body reports the string and then the note, while the view model method takes the note and
    // then the string.
    MainScreen(
        startTuner = viewModel::startTuner,
        stopTuner = viewModel::stopTuner,
        shouldShowProDialog = dialogState.showProDialog,
        shouldShowRateDialog = dialogState.showRateDialog,
        shouldShowInfoDialog = dialogState.showInfoDialog,
        shouldShowDebugDialog = dialogState.showDebugDialog,
        hideDebugScreen = viewModel::hideDebugScreen,
        hideProDialog = viewModel::hideProDialog,
        hideRateDialog = viewModel::hideRateDialog,
        hideInfoDialog = viewModel::hideInfoDialog,
        drawerState = drawerState,
        noteLanguage = settingsState.notationLanguage,
        deviceCurrentWidth = screenWidthDp,
        showProDialog = viewModel::showProDialog,
        shouldShowAds = metaState.accountStatus.shouldShowAds(),
        showAdditionalInfo = settingsState.showAdditionalInformation,
        chromaticMode = tuningState.chromaticMode,
        targetNote = outputState.targetNote,
        cents = outputState.cents,
        instrumentName = tuningState.instrumentName,
        notes = tuningState.tuning.notesArray,
        leftHanded = settingsState.leftHandedMode,
        onNoteClick = { string, note -> viewModel.onNoteClick(note, string) },
        selectedString = tuningState.selectedString,
        frequency = outputState.frequency,
        micPermissionGranted = metaState.micPermissionGranted,
        onMicClick = {
            if (micPermissionState.status.shouldShowRationale) {
                // This path is taken when the rationale flag is true. The system permission dialog
                // appears, and its result updates micPermissionState, which recomposes the screen.
                micPermissionState.launchPermissionRequest()
            } else {
                // Otherwise the app's details page in system settings opens, where the user can
                // grant the microphone permission by hand. The package: URI tells the settings
                // screen which app to show.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                )
                activity.startActivity(intent)
            }
        },
        onPlayClick = viewModel::playCurrentString,
        showToast = toastState.showToast,
        toastText = toastState.toastText,
        hideToast = viewModel::hideToast,
        showWarning = tuningState.showWarning,
        warningText = tuningState.tuning.warning,
        hideWarning = viewModel::hideWarning,
        flavor = BuildConfig.FLAVOR,
        version = BuildConfig.VERSION_NAME,
        tunerDropdownOpened = tuningState.tunerDropdownOpened,
        numberOfStrings = tuningState.numberOfStrings,
        shouldUnlockFeatures = metaState.accountStatus.shouldUnlockFeatures(),
        changeInstrumentFamily = viewModel::changeInstrumentFamily,
        setNumberOfStrings = viewModel::setNumberOfStrings,
        setTuning = viewModel::setTuning,
        setChromaticMode = viewModel::setChromaticMode,
        referenceFrequency = settingsState.referenceFrequency,
        stringDetectionEnabled = settingsState.stringDetection,
        selectedTuning = tuningState.tuning,
        selectedInstrument = currentInstrument,
        instruments = allInstrument,
        hideTunerDropdown = viewModel::hideTunerDropdown,
        toggleTunerDropdown = viewModel::toggleTunerDropdown,
        toggleStringDetection = viewModel::toggleStringDetection,
        openDrawer = { scope.launch { drawerState.open() } },
        isBetaVersion = metaState.isBetaVersion,
        sensitivity = settingsState.sensitivity,
        showBuyProButton = metaState.accountStatus.showBuyProButton(),
        showInfoDialogs = viewModel::showInfoDialog,
        showRateDialog = viewModel::showRateDialog,
        showDebugScreen = viewModel::showDebugScreen,
        setNotationLanguage = viewModel::setNotationLanguage,
        toggleShowAdditionalInfo = viewModel::toggleShowAdditionalInfo,
        toggleLeftHandedMode = viewModel::toggleLeftHandedMode,
        setReferenceFrequency = viewModel::setReferenceFrequency,
        setSensitivity = viewModel::setSensitivity,
        showUmpDialog = { UserMessagingPlatform.showPrivacyOptionsForm(activity) {} }
    )
}

/**
 * In the stateless overload every input is a value or a lambda with a default, so it renders
 * without Koin or view models, as the preview does. Arguments go almost unchanged to
 * DialogManager, SettingsMenu, the top bar and the body; only drawerState is also read here, to
 * set drawer gestures.
 */
@Composable
fun MainScreen(
    startTuner: () -> Unit = {},
    stopTuner: () -> Unit = {},
    shouldShowProDialog: Boolean = false,
    shouldShowRateDialog: Boolean = false,
    shouldShowInfoDialog: InfoDialogs? = null,
    shouldShowDebugDialog: Boolean = false,
    hideDebugScreen: () -> Unit = {},
    hideProDialog: () -> Unit = {},
    hideRateDialog: () -> Unit = {},
    hideInfoDialog: () -> Unit = {},
    drawerState: DrawerState = DrawerState(initialValue = DrawerValue.Closed, confirmStateChange = { true }),
    noteLanguage: NoteLanguages = NoteLanguages.Standard,
    deviceCurrentWidth: Int = 0,
    showProDialog: () -> Unit = {},
    shouldShowAds: Boolean = false,
    showAdditionalInfo: Boolean = false,
    chromaticMode: Boolean = false,
    targetNote: Note = Note("E2"),
    cents: Double = 20.0,
    instrumentName: String = "guitar6",
    notes: List<Note> = listOf(
        Note("E2"),
        Note("A2"),
        Note("D3"),
        Note("G3"),
        Note("B3"),
        Note("E4")
    ),
    leftHanded: Boolean = false,
    onNoteClick: (Int, Note) -> Unit = { _, _ -> },
    selectedString: Int = 0,
    frequency: Double = 0.0,
    micPermissionGranted: Boolean = true,
    onMicClick: () -> Unit = {},
    onPlayClick: () -> Unit = {},
    showToast: Boolean = false,
    toastText: Int = 0,
    hideToast: () -> Unit = {},
    showWarning: Boolean = false,
    warningText: String = "bass_frequencies",
    hideWarning: () -> Unit = {},
    flavor: String = BuildConfig.FLAVOR,
    version: String = "1.0.0",
    tunerDropdownOpened: Boolean = false,
    numberOfStrings: Int = 6,
    shouldUnlockFeatures: Boolean = false,
    changeInstrumentFamily: (String) -> Unit = { _ -> },
    setNumberOfStrings: (Int) -> Unit = { _ -> },
    setTuning: (String, Int, Tuning) -> Unit = { _, _, _ -> },
    setChromaticMode: () -> Unit = {},
    referenceFrequency: Int = 440,
    stringDetectionEnabled: Boolean = false,
    selectedTuning: Tuning = Tuning.default,
    selectedInstrument: NewInstrument = NewInstrument.default,
    instruments: List<NewInstrument> = listOf(NewInstrument.default),
    hideTunerDropdown: () -> Unit = {},
    toggleTunerDropdown: () -> Unit = {},
    toggleStringDetection: () -> Unit = {},
    openDrawer: () -> Unit = {},
    isBetaVersion: Boolean = false,
    sensitivity: Int = 50,
    showBuyProButton: Boolean = true,
    showInfoDialogs: (InfoDialogs) -> Unit = {},
    showRateDialog: () -> Unit = {},
    showDebugScreen: () -> Unit = {},
    setNotationLanguage: (NoteLanguages) -> Unit = {},
    toggleShowAdditionalInfo: () -> Unit = {},
    toggleLeftHandedMode: () -> Unit = {},
    setReferenceFrequency: (Int) -> Unit = {},
    setSensitivity: (Int) -> Unit = {},
    showUmpDialog: () -> Unit = {}
) {
    // Only logs when the lifecycle stops or the effect leaves composition; it doesn't start or
    // stop anything.
    LifecycleStartEffect(Unit) {
        onStopOrDispose {
            Timber.d("LifecycleCompose onStop")
        }
    }

    // Keyed on Unit, so a recomposition doesn't restart the effect. The tuner runs only between
    // resume and pause. onPauseOrDispose also fires when this composable leaves composition, so
    // each startTuner is followed by a stopTuner.
    LifecycleResumeEffect(Unit) {
        Timber.d("LifecycleCompose onResume")
        startTuner()
        onPauseOrDispose {
            stopTuner()
        }
    }

    // Receives each dialog flag with its hide callback. The view model holds which dialog is
    // showing, and dismissing one goes back through these callbacks.
    DialogManager(
        shouldShowProDialog = shouldShowProDialog,
        shouldShowRateDialog = shouldShowRateDialog,
        shouldShowInfoDialog = shouldShowInfoDialog,
        shouldShowDebugScreen = shouldShowDebugDialog,
        hideDebugScreen = hideDebugScreen,
        hideProDialog = hideProDialog,
        hideRateDialog = hideRateDialog,
        hideInfoDialog = hideInfoDialog
    )

    // gesturesEnabled follows isOpen, so a swipe can close an open drawer but can't open a closed
    // one. Opening goes through openDrawer, which is passed to the top bar.
    ModalNavigationDrawer(
        drawerContent = {
            SettingsMenu(
                notationLanguage = noteLanguage,
                referenceFrequency = referenceFrequency,
                sensitivity = sensitivity,
                stringDetection = stringDetectionEnabled,
                showAdditionalInformation = showAdditionalInfo,
                leftHandedMode = leftHanded,
                showBuyProButton = showBuyProButton,
                versionName = version,
                showInfoDialog = showInfoDialogs,
                showRateDialog = showRateDialog,
                showProDialog = showProDialog,
                showDebugScreen = showDebugScreen,
                setNotationLanguage = setNotationLanguage,
                toggleStringDetection = toggleStringDetection,
                toggleShowAdditionalInfo = toggleShowAdditionalInfo,
                toggleLeftHandedMode = toggleLeftHandedMode,
                setReferenceFrequency = setReferenceFrequency,
                setSensitivity = setSensitivity,
                showUmpDialog = showUmpDialog
            )
        },
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen
    ) {
        // The Scaffold's content padding is applied to the body, so the body starts below the top
        // bar and doesn't sit under it.
        Scaffold(topBar = {
            MainScreenTopBar(
                tuning = selectedTuning,
                openDrawer = openDrawer,
                toggleStringDetection = toggleStringDetection,
                toggleCustomTuningDropdown = toggleTunerDropdown,
                stringDetection = stringDetectionEnabled,
                chromaticMode = chromaticMode,
                isBetaVersion = isBetaVersion
            )
        }) { padding ->
            MainScreenBody(
                modifier = Modifier.padding(padding),
                showAdditionalInfo = showAdditionalInfo,
                targetNote = targetNote,
                referenceFrequency = referenceFrequency,
                shouldShowAds = shouldShowAds,
                chromaticMode = chromaticMode,
                cents = cents,
                noteLanguage = noteLanguage,
                instrumentName = instrumentName,
                notes = notes,
                leftHanded = leftHanded,
                onNoteClick = onNoteClick,
                selectedString = selectedString,
                deviceCurrentWidth = deviceCurrentWidth,
                showProDialog = showProDialog,
                frequency = frequency,
                micPermissionGranted = micPermissionGranted,
                onMicClick = onMicClick,
                onPlayClick = onPlayClick,
                showToast = showToast,
                showWarning = showWarning,
                flavor = flavor,
                tunerDropdownOpened = tunerDropdownOpened,
                selectedInstrument = selectedInstrument,
                shouldUnlockFeatures = shouldUnlockFeatures,
                numberOfStrings = numberOfStrings,
                selectedTuning = selectedTuning,
                setNumberOfStrings = setNumberOfStrings,
                setTuning = setTuning,
                setChromaticMode = setChromaticMode,
                instruments = instruments,
                changeInstrumentFamily = changeInstrumentFamily,
                toastText = toastText,
                hideToast = hideToast,
                warningText = warningText,
                hideWarning = hideWarning,
                hideTunerDropdown = hideTunerDropdown
            )
        }
    }
}

/**
 * Wraps the stateless overload in a light Material color scheme built from the app's Colors, so
 * the preview has its colors and shapes without an activity or view models.
 */
@Preview
@Composable
fun MainScreenPreview() {
    // medium = CircleShape makes components that use the theme's medium shape draw as circles; the
    // other shape slots keep the Material defaults.
    val shapes = Shapes(medium = CircleShape)

    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Colors.mainColor,
            primaryContainer = Color.White,
            secondary = Colors.secondaryColor,
            secondaryContainer = Colors.lightGray,
            surface = Colors.lightGray,
            surfaceVariant = Colors.veryLightGray,
            surfaceTint = Colors.lightGray
        ),
        shapes = shapes
    ) {
        // A named argument selects the stateless overload, which needs no view model.
        MainScreen(micPermissionGranted = true)
    }
}
