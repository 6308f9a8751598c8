/*
 * Builds the tuner screen's 64dp top bar: a round menu button, a tuning label that takes the
 * remaining width, and a round settings button. The row reads tunerUiState.value while composing,
 * so a change to tuning, tunerDropdownOpened or stringDetection recomposes it. Each onClick gets a
 * handler object built from the drawer scope and state or from the view model.
 */
package com.t4a.guitartuner.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.t4a.guitartuner.ui.compose.theme.Colors
import com.t4a.guitartuner.ui.compose.tuningPicker.TuningPickerLabel
import com.t4a.guitartuner.viewmodel.TunerUiState
import com.t4a.guitartuner.viewmodel.TunerViewModel

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TunerUiRow(
    scope: CoroutineScope,
    drawerState: DrawerState,
    tunerUiState: State<TunerUiState>,
    tunerViewModel: TunerViewModel,
) {
    // The background comes before padding in the chain, so the bar colour also fills the 8dp side
    // insets. spacedBy puts 8dp between each pair of children.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier
            .background(Colors.topBarBackground)
            .height(64.dp)
            .padding(horizontal = 8.dp, vertical = 0.dp)
            .fillMaxWidth()
    ) {
        // Clipping to CircleShape before the background makes the colour fill a circle rather than
        // the button's square bounds.
        IconButton(
            onClick = DrawerOpenAction(scope = scope, drawerState = drawerState),
            Modifier
                .align(Alignment.CenterVertically)
                .clip(CircleShape)
                .background(Colors.mainColor)
        ) {
            Icon(Icons.Filled.Menu, contentDescription = "test", tint = Color.White)
        }
        // weight(1f) gives the label all the width left after both buttons and the two 8dp gaps.
        // fillMaxHeight(0.8f) makes it 0.8 × 64dp = 51.2dp tall, centred in the row. Its colour
        // follows tunerDropdownOpened.
        TuningPickerLabel(
            tuning = tunerUiState.value.tuning,
            onClick = TuningPickerClick(tunerViewModel),
            modifier = Modifier
                .background(if (tunerUiState.value.tunerDropdownOpened) Color.Red else Color.Blue)
                .weight(1f)
                .fillMaxHeight(0.8f)
                .align(Alignment.CenterVertically)
        )
        // padding(0.dp) adds no space, so the circular background fills the clipped button. Its
        // colour switches on stringDetection.
        IconButton(
            onClick = SettingsClickAction(tunerViewModel),
            modifier = Modifier
                .clip(CircleShape)
                .align(Alignment.CenterVertically)
                .padding(0.dp)
                .background(if (tunerUiState.value.stringDetection) Colors.secondaryColor else Colors.mainColor)
        ) {
            Icon(imageVector = Icons.Outlined.Settings, contentDescription = "Settings", tint = Color.White)
        }
    }
}
