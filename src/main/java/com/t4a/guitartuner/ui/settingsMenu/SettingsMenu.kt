/*
 * Renders the settings drawer and connects it to view-model state. The first SettingsMenu reads
 * settings and account state from two Koin-provided view models. It passes plain values and
 * callbacks to a stateless overload, which only draws the drawer and reports user actions through
 * its lambdas. Each reference-frequency slider move is sent at once, while sensitivity is held
 * locally and sent once when the drag ends. Every parameter of the stateless overload has a
 * default, so it can be called with no arguments.
 */
package com.t4a.guitartuner.ui.settingsMenu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.ump.UserMessagingPlatform
import com.smarttoolfactory.slider.LabelPosition
import com.smarttoolfactory.slider.MaterialSliderDefaults
import com.smarttoolfactory.slider.SliderBrushColor
import com.smarttoolfactory.slider.SliderWithLabel
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.dialogs.InfoDialogs
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.findActivity
import com.t4a.guitartuner.viewmodel.ComposeMetaViewModel
import com.t4a.guitartuner.viewmodel.ComposeViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Stateful entry point. The meta view model is requested with the hosting MainActivity as its
 * view-model store owner, while the settings view model uses Koin's default owner. The cast throws
 * ClassCastException when the composition's context is not a MainActivity.
 */
@Composable
fun SettingsMenu(
    composeMetaViewModel: ComposeMetaViewModel = koinViewModel(viewModelStoreOwner = LocalContext.current as MainActivity),
    composeViewModel: ComposeViewModel = koinViewModel()
){
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // emission recomposes this function, which calls the overload again with fresh values.
    val settingsState = composeViewModel.settingsState.collectAsStateWithLifecycle()
    val metaState = composeMetaViewModel.metaState.collectAsStateWithLifecycle()

    // Read here during composition because CompositionLocal values cannot be read inside the
    // non-composable click lambda that opens the privacy options form.
    val activity = LocalContext.current.findActivity()

    // showDebugScreen, not passed here, falls back to the overload's empty default, and
    // versionName falls back to its default string.
    SettingsMenu(
        notationLanguage = settingsState.value.notationLanguage,
        referenceFrequency = settingsState.value.referenceFrequency,
        sensitivity = settingsState.value.sensitivity,
        stringDetection = settingsState.value.stringDetection,
        showAdditionalInformation = settingsState.value.showAdditionalInformation,
        leftHandedMode = settingsState.value.leftHandedMode,
        showBuyProButton = metaState.value.accountStatus.showBuyProButton(),
        showInfoDialog = {
            infoDialog ->
            composeViewModel.showInfoDialog(infoDialog)
        },
        showRateDialog = {
            composeViewModel.showRateDialog()
        },
        showProDialog = {
            composeViewModel.showProDialog()
        },
        setNotationLanguage = composeViewModel::setNotationLanguage,
        toggleStringDetection = composeViewModel::toggleStringDetection,
        toggleShowAdditionalInfo = composeViewModel::toggleShowAdditionalInfo,
        toggleLeftHandedMode = composeViewModel::toggleLeftHandedMode,
        setReferenceFrequency = composeViewModel::setReferenceFrequency,
        setSensitivity = composeViewModel::setSensitivity,
        showUmpDialog = {
            UserMessagingPlatform.showPrivacyOptionsForm(activity){
            }
        }
    )
}

/**
 * Stateless overload. Its only state is the in-progress sensitivity value. Every other change is
 * reported through the callbacks, so the caller must pass the updated value back before the
 * switches, selector or frequency label change.
 */
@Composable
fun SettingsMenu(
    notationLanguage: NoteLanguages = NoteLanguages.Standard,
    referenceFrequency: Int = 440,
    sensitivity: Int = 50,
    stringDetection: Boolean = true,
    showAdditionalInformation: Boolean = false,
    leftHandedMode: Boolean = false,
    showBuyProButton: Boolean = true,
    versionName: String = "2.16.5",
    showInfoDialog: (InfoDialogs) -> Unit = {},
    showRateDialog: () -> Unit = {},
    showProDialog: () -> Unit = {},
    showDebugScreen: () -> Unit = {},
    setNotationLanguage: (NoteLanguages) -> Unit = {},
    toggleStringDetection: () -> Unit = {},
    toggleShowAdditionalInfo: () -> Unit = {},
    toggleLeftHandedMode: () -> Unit = {},
    setReferenceFrequency: (Int) -> Unit = {},
    setSensitivity: (Int) -> Unit = {},
    showUmpDialog: () -> Unit = {}
){

    // remember has no key, so this is seeded from sensitivity only on first composition. The
    // sensitivity slider shows this local value, so a different sensitivity passed in later does
    // not move it.
    var localSensitivity by remember {
        mutableIntStateOf(sensitivity)
    }

    ModalDrawerSheet {
        // fillMaxSize gives this column the full drawer height, which the weighted Spacer further
        // down needs in order to push the buttons to the bottom.
        Column(
            modifier = Modifier
                .background(Color.White)
                .fillMaxSize()
        ) {
            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .paint(
                        painterResource(id = R.drawable.dialog_header_no_stars),
                        contentScale = ContentScale.Crop
                    )
                    .padding(vertical = 32.dp),
            ) {
                // The title is a literal string, not a string resource, so it is not translated
                // with the other labels.
                Text(
                    text = "Guitar Tuner Guru",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Menu items
            Column(
                modifier = Modifier
                    .padding(top = 16.dp, bottom = 0.dp, start = 16.dp, end = 16.dp)
            ) {
                Text(
                    text = stringResource(R.string.prefs_note_language),
                    fontSize = 16.sp
                )
                // The selector receives the enum constant's name rather than the enum. Its choices
                // come back as NoteLanguages values, which are forwarded unchanged.
                NotationLanguageSelector(
                    languages = notationLanguage.name,
                    setNotationLanguage = { setNotationLanguage(it) }
                )
                Column(
                    modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Both switches ignore the Boolean the control reports and call a toggle
                    // instead. The stored value is flipped relative to the model's current value.
                    SwitchOption(
                        textResId = R.string.prefs_additional_info,
                        checked = showAdditionalInformation,
                        onCheckedChange = { toggleShowAdditionalInfo() }
                    )
                    SwitchOption(
                        textResId = R.string.prefs_left_handed,
                        checked = leftHandedMode,
                        onCheckedChange = { toggleLeftHandedMode() }
                    )
                }
                // weight(1f) lets the heading take all width left over, so the help icon sits at
                // the right edge of the row.
                Row {
                    Text(
                        text = stringResource(R.string.prefs_reference_frequency),
                        fontSize = 16.sp,
                        modifier = Modifier
                            .weight(1f)
                            .align(Alignment.CenterVertically)
                    )
                    // Opens the explanation for reference frequency through the caller's dialog
                    // handler.
                    HelpIconButton { showInfoDialog(InfoDialogs.ReferenceFrequency) }
                }
                // Every move calls setReferenceFrequency, and toInt truncates, so a thumb at 440.9
                // sends 440. The label shows the passed-in referenceFrequency, not the thumb
                // position, so it updates only after the caller recomposes with the new value. The
                // -16 dp offset pulls the slider up toward its heading.
                SliderWithLabel(
                    value = referenceFrequency.toFloat(),
                    onValueChange = { setReferenceFrequency(it.toInt()) },
                    modifier = Modifier.offset(x = 0.dp, y = (-16).dp),
                    valueRange = 420f..460f,
                    label = { Text(referenceFrequency.toString()) },
                    sliderHeight = 8.dp,
                    colors = MaterialSliderDefaults.defaultColors(
                        thumbColor = SliderBrushColor(color = Colors.mainColor),
                        activeTrackColor = SliderBrushColor(color = Colors.mainColor),
                        inactiveTrackColor = SliderBrushColor(color = Colors.lightGray)
                    ),
                    labelPosition = LabelPosition.Top,
                    labelOffset = (-4).dp,
                )
                // Same heading layout as the frequency row, with the help icon opening the
                // sensitivity explanation.
                Row {
                    Text(
                        text = stringResource(R.string.prefs_sensitivity),
                        fontSize = 16.sp,
                        modifier = Modifier
                            .weight(1f)
                            .align(Alignment.CenterVertically)
                    )
                    HelpIconButton { showInfoDialog(InfoDialogs.Sensitivity) }
                }
                // Moves only update localSensitivity. setSensitivity runs once, in
                // onValueChangeFinished, with the last truncated value: a drag ending at 72.6
                // stores 72. Unlike the frequency slider, no label content is passed here.
                SliderWithLabel(
                    value = localSensitivity.toFloat(),
                    onValueChange = { localSensitivity = it.toInt()},
                    modifier = Modifier.offset(x = 0.dp, y = (-16).dp),
                    valueRange = 0f..100f,
                    onValueChangeFinished = { setSensitivity(localSensitivity) },
                    sliderHeight = 8.dp,
                    colors = MaterialSliderDefaults.defaultColors(
                        thumbColor = SliderBrushColor(color = Colors.mainColor),
                        activeTrackColor = SliderBrushColor(color = Colors.mainColor),
                        inactiveTrackColor = SliderBrushColor(color = Colors.lightGray)
                    ),
                    labelPosition = LabelPosition.Top,
                    labelOffset = (-4).dp,
                )

                // Spacer to push buttons to the bottom
                Spacer(Modifier.weight(1f))

                // The callback is used directly as onClick, so a tap only asks the caller to show
                // the rate dialog.
                Button(
                    onClick = showRateDialog,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Rate")
                }

                // This button is composed only when the caller reports that Pro can still be
                // bought. Otherwise it is left out and takes no space.
                if (showBuyProButton) {
                    Button(
                        onClick = showProDialog,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Pro")
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // weight(1f) on the only child gives it the row's full width, so SpaceEvenly
                    // has no spare space to share out. The click opens the consent privacy options
                    // through showUmpDialog.
                    TextButton(
                        onClick = { showUmpDialog() },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Privacy")
                    }
                }
                // Version text at the very bottom
                Text(
                    text = versionName,
                    color = Colors.lightGray,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showDebugScreen() }
                )
            }
        }
    }
}
