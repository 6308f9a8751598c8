/*
 * Shows a rounded, translucent pill holding a string resource in white text and calls onDismiss
 * after a delay, three seconds by default. The caller owns visibility: the toast never hides
 * itself, so it stays on screen until the caller stops composing it.
 */
package com.t4a.guitartuner.ui.elements

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.theme.Colors
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@Composable
fun Toast(
    modifier: Modifier = Modifier,
    @StringRes text: Int,
    dismissDelay: Duration = 3.seconds,
    onDismiss: () -> Unit,
) {
    // Dismisses the toast once the delay has passed; restarts when the text changes
    LaunchedEffect(text) {
        // The effect is keyed on text alone, so a changed dismissDelay doesn't restart the timer.
        // Leaving composition cancels the timer and skips onDismiss.
        delay(dismissDelay)
        onDismiss()
    }
    // RoundedCornerShape(50) means 50 percent, giving fully round ends. clip precedes background
    // so the fill takes that shape.
    Box(
        modifier.clip(RoundedCornerShape(50))
            .background(Colors.mainColor.copy(alpha = .9f))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = stringResource(text),
            color = Color.White,
        )
    }
}

@Preview
@Composable
fun PreviewToast() = Toast(text = R.string.toast_enable_string_detection, onDismiss = {})
