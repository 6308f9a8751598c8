/*
 * Draws the reference frequency as a small white label on a rounded badge in the theme's main
 * color, and can be called directly as a composable function.
 */
package com.t4a.guitartuner.ui.settingsMenu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.t4a.guitartuner.ui.theme.Colors

internal class ReferenceFrequencyLabel(
    private val referenceFrequency: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The integer gets an Hz suffix with no space, so 440 shows as "440Hz".
        Text(text = "${referenceFrequency}Hz",
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Colors.mainColor)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White, fontSize = 14.sp)
    }
}
