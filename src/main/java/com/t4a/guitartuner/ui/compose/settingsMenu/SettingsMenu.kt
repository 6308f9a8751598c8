/*
 * Draws the tuner's settings panel as a modal drawer sheet. It reads its three switches and two
 * sliders from a TunerUiState and passes each change to the matching TunerViewModel setter. The
 * composable keeps no copy of those settings: a control shows what tunerUiState holds, and a
 * change appears only after the caller recomposes with an updated state. Its only local state is
 * whether the notation-language dropdown is open. A single column stacks the controls from the
 * top, and a weighted spacer pushes the footer buttons and version label to the bottom.
 */
package com.t4a.guitartuner.ui.compose.settingsMenu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.smarttoolfactory.slider.LabelPosition
import com.smarttoolfactory.slider.SliderWithLabel
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.compose.theme.Colors
import com.t4a.guitartuner.viewmodel.TunerUiState
import com.t4a.guitartuner.viewmodel.TunerViewModel

/**
 * The modifier goes to the ModalDrawerSheet, not the inner column, so the caller sets the drawer's
 * own size and placement. tunerUiState should be the state produced by the same tunerViewModel, so
 * that a setter call comes back as a new value here.
 */
@Composable
fun SettingsMenu(
    modifier : Modifier = Modifier,
    tunerUiState: TunerUiState,
    tunerViewModel: TunerViewModel,
) {

    // remember keeps this flag across recompositions, but it is reset to closed whenever
    // SettingsMenu leaves composition and later returns.
    val notationLanguageDropdownExpanded = remember { mutableStateOf(false) }

    ModalDrawerSheet(
        modifier
    ) {

        // fillMaxSize with a white background covers the whole sheet. The bottom padding is zero,
        // so the version label ends flush with the bottom edge.
        Column(modifier = Modifier
            .background(color = Color.White)
            .fillMaxSize()
            .padding(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 0.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Beginner Guitar Tuner",
                Modifier.padding(
                    vertical = 16.dp,
                    horizontal = 0.dp
                ),
                fontSize = 24.sp
            )

            Text("Select Notation Language", fontSize = 16.sp)
            Box(
                modifier = Modifier.fillMaxWidth()
            )
            {
                // The shown label is fixed text. A tap anywhere across the full width sets the
                // flag, and that opens the dropdown below.
                Text(
                    "Standard",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { notationLanguageDropdownExpanded.value = true }),
                    textAlign = TextAlign.Center
                )
                // expanded follows the flag. onDismissRequest runs on a tap outside the menu and
                // clears the flag, so the menu closes.
                DropdownMenu(
                    expanded = notationLanguageDropdownExpanded.value,
                    onDismissRequest = { notationLanguageDropdownExpanded.value = false },
                    modifier = Modifier.fillMaxWidth(fraction = 0.7f)
                )
                {
                    // Each item resets the flag on click, which closes the menu.
                    DropdownMenuItem(
                        text = { Text("Standard") },
                        onClick = { notationLanguageDropdownExpanded.value = false }
                    )
                    DropdownMenuItem(
                        text = { Text("Semitones") },
                        onClick = { notationLanguageDropdownExpanded.value = false }
                    )
                }
            }
            // weight(1f) lets the label take all width the switch doesn't need, which pins the
            // switch to the right edge. CenterVertically lines the text up with the taller switch.
            Row {
                Text(
                    "Enable String Detection by default",
                    modifier = Modifier
                        .weight(1f)
                        .align(alignment = Alignment.CenterVertically)
                )
                // Each switch in this column is controlled by state: it shows the stored boolean,
                // and a tap sends the new value to the view model. If the state is not updated,
                // the switch returns to its old position on the next recomposition.
                Switch(
                    checked = tunerUiState.stringDetection,
                    onCheckedChange = { tunerViewModel.setStringDetection(it) },
                )
            }
            Row {
                Text(
                    "Display additional info",
                    modifier = Modifier
                        .weight(1f)
                        .align(alignment = Alignment.CenterVertically)
                )
                Switch(
                    checked = tunerUiState.showAdditionalInformation,
                    onCheckedChange = { tunerViewModel.setShowAdditionalInformation(it) },
                )
            }
            Row {
                Text(
                    "Left-handed mode",
                    modifier = Modifier
                        .weight(1f)
                        .align(alignment = Alignment.CenterVertically)
                )


                Switch(
                    checked = tunerUiState.leftHandedMode,
                    onCheckedChange = { tunerViewModel.setLeftHandedMode(it) },
                )
            }
            Row {
                Text(
                    "Reference Frequency",
                    modifier = Modifier
                        .weight(1f)
                        .align(alignment = Alignment.CenterVertically)
                )
                IconButton(
                    onClick = {},
                    modifier = Modifier
                        .padding(0.dp)
                ) {
                    // Both info icons use the same fixed HSL tint.
                    Icon(
                        painterResource(R.drawable.ic_info_circle_black_24dp),
                        contentDescription = "dialog",
                        tint = Color.hsl(
                            hue = 0.5f,
                            saturation = 0.8f,
                            lightness = 0.8f
                        )
                    )
                }
            }
            // The slider limits reference frequency to 420–460. The label is built from the stored
            // state, not the raw slider value, so it lags one recomposition behind a drag.
            SliderWithLabel(
                value = tunerUiState.referenceFrequency,
                onValueChange = { tunerViewModel.setReferenceFrequency(it) },
                valueRange = 420f..460f,
                labelPosition = LabelPosition.Top,
                labelVerticalAlignment = 12.dp
            ) {
                // %.1f keeps one decimal, so 440f shows as "440.0 hz". String.format uses the
                // default locale, so some locales show "440,0 hz".
                Text("${String.format("%.1f", tunerUiState.referenceFrequency)} hz")
            }

            Row {
                Text(
                    "Sensitivity",
                    modifier = Modifier
                        .weight(1f)
                        .align(alignment = Alignment.CenterVertically)
                )
                IconButton(
                    onClick = {}
                ) {
                    Icon(
                        painterResource(R.drawable.ic_info_circle_black_24dp),
                        contentDescription = "dialog",
                        tint = Color.hsl(
                            hue = 0.5f,
                            saturation = 0.8f,
                            lightness = 0.8f
                        )
                    )
                }
            }
            // Sensitivity runs from 0 to 100 and is treated as a percentage.
            SliderWithLabel(
                value = tunerUiState.sensitivity,
                onValueChange = { tunerViewModel.setSensitivity(it) },
                valueRange = 0f..100f,
                labelPosition = LabelPosition.Top,
                labelVerticalAlignment = 12.dp
            ) {
                // %.0f rounds to a whole number, so 37.6 shows as "38%".
                Text("${String.format("%.0f", tunerUiState.sensitivity)}%")
            }

            // Inside a fillMaxSize column, this weighted spacer takes up the leftover height and
            // pushes the footer down. When the controls already fill the height, it shrinks to
            // zero.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Both buttons have weight(1f), so they split the row width equally.
                TextButton(
                    onClick = {},
                    modifier = Modifier.weight(1f)) {
                    Text("Tutorial")
                }
                TextButton(
                    onClick = {},
                    modifier = Modifier.weight(1f)) {
                    Text("Contributors")
                }
            }

            // The version label spans the full width and is centered below the buttons.
            Text(
                text = "2.16.4",
                modifier = Modifier.fillMaxWidth(),
                color = Colors.lightGray,
                textAlign = TextAlign.Center
            )
        }

    }
}
