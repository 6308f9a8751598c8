/*
 * Shows a rounded, light-gray row with an icon, a warning text taken from a string resource and an
 * OK button. Tapping OK calls onDismissSnackbar; the row has no timer or other way to hide itself.
 */
package com.t4a.guitartuner.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.theme.Colors

/**
 * A warning about the tuning, with its icon; it stays until OK is tapped.
 */
@Composable
fun WarningToast(@StringRes text: Int, onDismissSnackbar: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(16.dp)).background(Colors.veryLightGray).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ComposableSingletonsWarningToastKt.warningIcon()
        // The text takes all width left over through weight(1f), so the icon keeps its own size at
        // the start and the OK button keeps its natural size at the end.
        Text(stringResource(text), modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        TextButton(onClick = onDismissSnackbar) { Text(stringResource(R.string.snackbar_ok)) }
    }
}
