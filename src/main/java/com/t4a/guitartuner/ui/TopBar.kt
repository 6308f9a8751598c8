/*
 * Draws the tuner's header: an optional red beta banner above a 64dp bar holding a menu button, a
 * tuning label and a string-detection toggle. It holds no state of its own. Each click goes back
 * to the caller through one of the three lambdas, and the caller's flags choose what is shown and
 * which colors are used.
 */
package com.t4a.guitartuner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.ui.tuningPicker.TuningPickerLabel

/**
 * The three flags default to false, so a caller that passes only the lambdas and tuning text gets
 * no banner, a toggle filled with mainColor, and a label in non-chromatic mode. Passing
 * stringDetectionEnabled as true switches the toggle's fill to secondaryColor.
 */
@Composable
fun TopBar(
    openDrawer: () -> Unit,
    toggleStringDetection: () -> Unit,
    toggleTunerDropdown: () -> Unit,
    tuningName: String,
    tuningNotes: String,
    stringDetectionEnabled: Boolean = false,
    chromaticMode: Boolean = false,
    isBetaVersion: Boolean = false
) {
    // Stacks the banner over the bar; when isBetaVersion is false, the bar is the column's only
    // child and sits at the top.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
    ) {
        // Beta version indicator
        if (isBetaVersion) {
            // fillMaxWidth comes before background, so the red fill spans the whole width rather
            // than only the text's own width.
            Text(
                text = "Beta Version",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Red),
                textAlign = TextAlign.Center
            )
        }
        
        // Main top bar row
        Row(
            modifier = Modifier
                .background(Colors.topBarBackground)
                .height(64.dp)
                .padding(horizontal = 8.dp, vertical = 0.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The clip comes before the background so the fill is round.
            IconButton(
                onClick = openDrawer,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .clip(CircleShape)
                    .background(Colors.mainColor),
                content = ComposableSingletonsTopBarKt.openMenuIcon
            )

            // weight(1f) gives the label all the width left after both buttons and the two 8dp
            // gaps. fillMaxHeight(0.8f) makes it 80% of the 64dp row (about 51.2dp), and it is
            // centered vertically.
            TuningPickerLabel(
                modifier = Modifier
                    .weight(1.0f)
                    .fillMaxHeight(0.8f)
                    .align(Alignment.CenterVertically),
                tuningName = tuningName,
                tuningNotes = tuningNotes,
                chromaticMode = chromaticMode,
                onClick = toggleTunerDropdown
            )

            // String detection toggle button on the right
            IconButton(
                onClick = toggleStringDetection,
                modifier = Modifier
                    .clip(CircleShape)
                    .align(Alignment.CenterVertically)
                    .padding(0.dp)
                    .background(
                        color = if (stringDetectionEnabled)
                            Colors.secondaryColor
                        else
                            Colors.mainColor
                    ),
                content = ComposableSingletonsTopBarKt.stringDetectionIcon
            )
        }
    }
}
