/*
 * Shows the current tuning as a transparent button in the top bar. It shows the tuning's name
 * above its notes, or only a chromatic title in chromatic mode. A tap forwards to onClick.
 */
package com.t4a.guitartuner.ui.tuningPicker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.theme.Colors

/**
 * The label of the tuning picker in the top bar: the tuning's name over its notes, or
 * "Chromatic" in chromatic mode. A tap opens the picker.
 */
@Composable
fun TuningPickerLabel(
    modifier: Modifier = Modifier,
    tuningName: String,
    tuningNotes: String,
    chromaticMode: Boolean,
    onClick: () -> Unit
) {
    // The container is transparent and the content white, so only the text shows against the bar.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White)
    ) {
        Column {
            // In chromatic mode, tuningName is ignored and the chromatic string resource is shown.
            Text(
                text = if (chromaticMode) stringResource(R.string.family_chromatic) else tuningName,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                fontSize = 16.sp
            )
            // In chromatic mode the notes line is left out, so the button has a single line of
            // text.
            if (!chromaticMode) {
                // Notes are stored comma-separated and shown space-separated.
                Text(
                    text = tuningNotes.split(",").joinToString(separator = " "),
                    modifier = Modifier.fillMaxWidth(),
                    color = Colors.lightGray,
                    textAlign = TextAlign.Center,
                    fontSize = 12.sp
                )
            }
        }
    }
}
