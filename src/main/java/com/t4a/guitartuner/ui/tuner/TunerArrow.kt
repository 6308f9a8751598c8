/*
 * Draws the tuner's needle image and turns a pitch deviation in cents into a rotation about the
 * needle's base. Each new cents value is logged, clamped to the dial range, then animated, so
 * recomposing with a new value sweeps the needle smoothly from its last angle instead of jumping.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.t4a.guitartuner.R
import timber.log.Timber

@Composable
fun TunerArrow(
    modifier: Modifier = Modifier,
    cents: Double
) {
    Timber.d("DebugCents : $cents")
    // Clamp the deviation to the dial's range of -100..100 cents
    val clampedCents = if (cents > 100) 100f else if (cents < -100) -100f else cents.toFloat()
    Timber.d("DebugCents : $cents - $clampedCents")
    val animatedAngle by animateFloatAsState(
        targetValue = clampedCents,
        label = ""
    )
    Image(
        painter = painterResource(
            id = R.drawable.arrow
        ),
        modifier = modifier
            .graphicsLayer {
                // Rotate around the arrow's base near the bottom of the image
                transformOrigin = TransformOrigin(0.5f, 0.92f)
                // Scales cents to degrees: 100 cents tilts the needle 71 degrees clockwise, and
                // -50 cents tilts it 35.5 degrees counter-clockwise.
                rotationZ = animatedAngle * 0.71f
            },
        contentDescription = "",
        contentScale = ContentScale.Fit
    )
}
