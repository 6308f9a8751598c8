/*
 * Draws a play-string image that is shifted sideways by a bias and calls onClick when the image is
 * tapped. The caller passes a new bias on each recomposition. The layout modifier moves the image,
 * and the click modifier that follows it keeps the tap area on top of the image.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import com.t4a.guitartuner.R
import timber.log.Timber

@Composable
fun StringPlayButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    bias: Float,
    isPlaying: Boolean = false
) {
    // Logs once on every recomposition, so the log shows how often the bias changes.
    Timber.d("DebugPlayButton : re-rendering play button with bias $bias")
    Box(
        modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painterResource(R.drawable.ic_play_string_button),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                // Shift the button horizontally by the bias, relative to its own width
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // Reports the measured size unchanged, so the parent keeps the same space and
                    // only the drawing position moves.
                    layout(placeable.width, placeable.height) {
                        // Offset is (bias - 0.5) * width. A bias of 0.5 leaves the image in place,
                        // 0 moves it left by half its width, and 1 moves it right by half. For
                        // example, a width of 200 px with a bias of 0.75 gives a shift of 50 px to
                        // the right. placeRelative mirrors this shift in right-to-left layouts.
                        placeable.placeRelative(
                            ((bias - .5f) * placeable.width).toInt(), 0
                        )
                    }
                }
                // After the shift, so the click area moves with the image
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = true,
                    onClickLabel = "Play currently selected string",
                    role = null,
                    onClick = onClick,
                )
        )
    }
}
