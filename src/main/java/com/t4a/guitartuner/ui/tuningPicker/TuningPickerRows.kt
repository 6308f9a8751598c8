/*
 * Provides the rows of the tuning picker list. There is a chromatic-mode row, a bold section
 * header and a tuning row that shows its name, its formatted notes and an optional lock. The
 * clickable rows share one modifier, so selected and unselected rows look the same across row
 * types.
 */
package com.t4a.guitartuner.ui.tuningPicker

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.t4a.guitartuner.R
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.utils.NoteLanguages

/**
 * The order matters: background and clickable are applied before padding, so the highlight and the
 * tap area both include the 12 dp padding. Selected rows are light gray and the rest white.
 */
private fun Modifier.pickerRow(selected: Boolean, onClick: () -> Unit) =
    fillMaxWidth().background(if (selected) Colors.lightGray else Color.White).clickable(onClick = onClick).padding(12.dp)

/** The row that turns chromatic mode on. */
@Composable
fun TuningPickerRowChromatic(chromaticMode: Boolean, onClick: () -> Unit) {
    // The row is highlighted whenever chromatic mode is on.
    Row(Modifier.pickerRow(chromaticMode, onClick), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.ic_chromatic), contentDescription = null, modifier = Modifier.size(24.dp))
        Text(stringResource(R.string.family_chromatic), fontSize = 16.sp)
    }
}

/**
 * A bold, gray, non-clickable heading line for a group of tunings.
 */
@Composable
fun TuningPickerRowHeader(text: String) {
    Text(text, fontWeight = FontWeight.Bold, color = Colors.mediumGray, modifier = Modifier.padding(12.dp))
}

/** A tuning: its name and notes, with a lock when it is a pro tuning the account can't use. */
@Composable
fun TuningPickerRow(tuning: Tuning, selected: Boolean, showProTag: Boolean, onClick: () -> Unit, languages: NoteLanguages) {
    Row(Modifier.pickerRow(selected, onClick), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all free width, which pushes the lock to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(tuning.name, fontSize = 16.sp)
            Text(tuning.getNotesFormatted(languages), fontSize = 12.sp, color = Colors.mediumGray)
        }
        // The lock only marks the row; what a tap does is left to onClick.
        if (showProTag) {
            Image(painterResource(R.drawable.ic_baseline_lock_24), contentDescription = "Pro", modifier = Modifier.size(24.dp))
        }
    }
}
