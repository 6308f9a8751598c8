package com.t4a.guitartuner.ui.settingsMenu

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

/**
 * This is the header block where switch is on the right side from the text title
 *
 * @param textResId the name of the setting
 * @param checked the current state of the choice
 * @param onCheckedChange the action to perform when this choice is changed
 */
@Composable
fun SwitchOption(
    @StringRes textResId: Int,
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit
) {
    // Only the Switch keeps top alignment; the Text centers itself against the row's height.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives the title all leftover width, keeping the switch at the right edge.
        Text(
            text = stringResource(textResId),
            modifier = Modifier
                .weight(1f) // Ensures text takes up all available space
                .align(Alignment.CenterVertically), // Centers the text vertically
            fontSize = 16.sp
        )
        // Scale changes drawing only, so layout still reserves the full-size switch bounds.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.scale(0.8f) // Scale down the switch by 20%
        )
    }
}
