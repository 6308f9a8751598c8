/*
 * Draws the tuner panel: a scale image near the bottom of a coloured area, with an optional line
 * showing a frequency range at its centre. An outer ConstraintLayout paints the background and
 * places an inner 2:1 layout, whose guidelines position the children through the two constraint
 * classes. TunerViewPreview renders it inside a half-height box.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.t4a.guitartuner.R
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.Image
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import com.t4a.guitartuner.ui.theme.Colors
import kotlin.random.Random

@Composable
fun TunerView(modifier: Modifier = Modifier,
              showAdditionalInfo: Boolean = false,
              targetFrequency: String? = null,
              lowFrequency: String? = null,
              highFrequency: String? = null)
{
    ConstraintLayout(modifier = modifier.background(color = Colors.topAreaBackground)){
        val (tunerRef) = createRefs()

        // The inner panel is 95% of the outer width and half as tall, so at 400 dp wide it is 200
        // dp high.
        ConstraintLayout(modifier = Modifier
            .fillMaxWidth(0.95f)
            .aspectRatio(2f)
            .constrainAs(tunerRef) {
                // With no top link, the inner layout rests on the bottom edge, and the start and
                // end links centre it horizontally.
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            }
        ) {
            val (scaleRef, flatRef) = createRefs()
            // Guidelines 10% in from each side give the scale 80% of the panel width; the other
            // two mark the vertical and horizontal centres.
            val guidelineStart = createGuidelineFromStart(0.1f)
            val guidelineEnd = createGuidelineFromEnd(0.1f)
            val guidelineMiddle = createGuidelineFromTop(0.5f)
            val guidelineFlat = createGuidelineFromStart(0.5f)

            // The scale: the arc the arrow sweeps over.
            Image(
                painter = painterResource(R.drawable.wave),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.constrainAs(scaleRef,
                    GuidelineStartEndConstraint(guidelineStart, guidelineEnd, guidelineMiddle)))

            if (showAdditionalInfo) {
                // orEmpty turns a missing value into an empty string, so with both values null the
                // text is just " - ".
                BasicText(text = "${lowFrequency.orEmpty()} - ${highFrequency.orEmpty()}",
                    style = TextStyle(color = Colors.lightGray),
                    modifier = Modifier.constrainAs(flatRef,
                        GuidelineMiddleFlatConstraint(guidelineMiddle, guidelineFlat)))
            }
        }


    }
}

@Preview(showBackground = true)
@Composable
fun TunerViewPreview() {
    Box(modifier = Modifier
        .fillMaxHeight(0.5f)
        .fillMaxWidth())
    {
        // Because of the random choice, each preview render may show or hide the frequency range.
        TunerView(modifier = Modifier.fillMaxSize(),
            showAdditionalInfo = Random.nextBoolean(),
            targetFrequency = null,
            lowFrequency = "220.18",
            highFrequency = "264.83")
    }
}
