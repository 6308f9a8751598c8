/*
 * Draws the tuning picker's clickable label as a transparent button: with no tuning it shows a
 * prompt, otherwise the tuning's name above its notes in smaller gray text. The caller passes in
 * the selected tuning and the click handler, so the label keeps no state of its own.
 */
package com.t4a.guitartuner.ui.compose.tuningPicker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.ui.compose.theme.Colors

/**
 * The label of the tuning picker
 * @param modifier modification to apply to the layout
 * @param tuning selected tuning to display
 * @param onClick logic to execute on label click
 */
@Composable
fun TuningPickerLabel(
    modifier: Modifier = Modifier,
    tuning: Tuning?,
    onClick: () -> Unit
) {
    // The transparent container lets the label show its parent's background while keeping the
    // button's click handling.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
        containerColor = Color.Transparent
        )
    ) {
        // A null tuning means nothing is selected yet, so only the prompt text is shown.
        if (tuning == null) {
            Text(
                text = "Select",
                textAlign = TextAlign.Center,
                fontSize = 16.sp
            )
        } else {
            val name = tuning.name
            // Notes arrive as one comma-separated string, and rejoining them with spaces turns
            // "E,A,D,G,B,E" into "E A D G B E" for display.
            val notes = tuning.notes.split(",").joinToString(separator = " ")

            Box {
                // Both texts fill the width and center their content, so the name and notes stay
                // centered over each other whatever their lengths.
                Column(modifier = Modifier.align(Alignment.Center)) {
                    Text(
                        text = name,
                        modifier = Modifier
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        fontSize = 16.sp
                    )

                    Text(
                        text = notes,
                        modifier = Modifier
                            .fillMaxWidth(),
                        color = Colors.mediumGray,
                        textAlign = TextAlign.Center,
                        fontSize = 12.sp
                    )
                }

            }
        }
    }
}
