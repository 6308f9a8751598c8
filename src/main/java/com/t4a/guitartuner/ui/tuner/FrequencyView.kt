/*
 * Draws the tuner's frequency readout strip in Compose, choosing between two layouts with the
 * enabled flag. When enabled, it splits the frequency into an integer part and a two-digit
 * fraction and places them around a centered dot with ConstraintLayout, with a play button on the
 * right that calls onPlayClick. When disabled, a red row shows the mic-disabled message and a
 * small outlined button that calls onMicClick. The preview renders the enabled, green-zone state.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.theme.Colors
import timber.log.Timber
import kotlin.math.min

@Composable
fun FrequencyView(
    modifier: Modifier,
    frequency: Double,
    enabled: Boolean = false,
    greenZone: Boolean = false,
    onMicClick: () -> Unit,
    onPlayClick: () -> Unit
) {
    Timber.d("RenderingFrequencyView : $frequency ")
    if (enabled) {
        // Integer part matches the digits before the decimal point shown next to it
        val frequencyInt = frequency.toInt()
        // The fraction is cut from the decimal string, not rounded: 162.469 gives "162.469", the
        // point is at index 3, and substring(4, 6) is "46". A one-digit fraction such as 162.5
        // gives "5", which is padded to "50". A string with no point falls back to "00".
        val frequencyFraction = frequency.toString().let {
            val point = it.indexOf('.')
            if (point == -1) "00"
            else it.substring(point + 1, min(point + 3, it.length)).padEnd(2, '0')
        }

        val unitText = "Hz"
        // The strip has a fixed 64dp height. In the green zone the background is secondaryColor at
        // full alpha; otherwise it is masterFrequencyBackground at 60% alpha.
        ConstraintLayout(
            modifier = modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(if (greenZone) Colors.secondaryColor.copy(alpha = 1.0f) else Colors.masterFrequencyBackground.copy(
                    alpha = 0.6f
                ))
                .padding(vertical = 8.dp)
        ) {

            // The dot is the anchor, and every other text is constrained to it. The play button is
            // constrained only to the parent.
            val (intPart, dot, decPart, hz, playButton) = createRefs()
            /************************* Play button ******************************/
            IconButton(
                modifier = Modifier.constrainAs(playButton) {
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    // The play button is vertically centered and pinned 8dp from the end, so it
                    // does not move when the digits change width.
                    end.linkTo(parent.end, margin = 8.dp)
                }.clip(CircleShape)
                    .background(Colors.masterFrequencyBackground.copy(alpha = 0.2f)),
                onClick = onPlayClick, content = ComposableSingletonsFrequencyViewKt.playIcon)

            Text(
                text = ".",
                color = Color.White,
                fontSize = 36.sp,
                modifier = Modifier.constrainAs(dot) {
                    // The decimal point stays at the exact center, so a longer integer grows
                    // leftward and the fraction grows rightward without shifting the point.
                    centerTo(parent)
                },
            )
            Text(
                text = "${frequencyInt}",
                color = Color.White,
                fontSize = 36.sp,
                modifier = Modifier.constrainAs(intPart) {
                    end.linkTo(dot.start)
                    // The integer (36sp) and the fraction and unit (28sp) share the dot's
                    // baseline, so the different font sizes still sit on one line.
                    baseline.linkTo(dot.baseline)
                }
            )
            Text(
                text = "${frequencyFraction}",
                color = Color.White,
                fontSize = 28.sp,
                modifier = Modifier.constrainAs(decPart) {
                    start.linkTo(dot.end)
                    baseline.linkTo(dot.baseline)
                }
            )
            Text(
                text = unitText,
                color = Color.White,
                fontSize = 28.sp,
                modifier = Modifier.constrainAs(hz) {
                    // The unit follows the fraction's end edge, so it moves with the fraction's
                    // width.
                    start.linkTo(decPart.end)
                    baseline.linkTo(dot.baseline)
                }
            )
        }
    } else {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(Color.Red)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = stringResource(R.string.tuner_mic_disabled),
                color = Color.White,
            )
            Spacer(Modifier.width(16.dp),)
            // defaultMinSize of 1dp replaces the Button's default minimum size, which lets
            // height(24.dp) shrink it. RoundedCornerShape(50) gives the border a pill shape.
            Button(
                colors = ButtonDefaults.outlinedButtonColors().copy(
                    contentColor = Color.White
                ),
                onClick = onMicClick,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                modifier = Modifier
                    .border(1.dp, Color.White, RoundedCornerShape(50))
                    .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
                    .height(24.dp)
                    .padding(0.dp)
                , content = ComposableSingletonsFrequencyViewKt.micFixLabel
            )
        }
    }
}

@Composable
@Preview(showBackground = true)
fun FrequencyViewPreview() {
    // With 162.469 the preview shows "162", ".", "46" and "Hz" on the opaque green-zone
    // background.
    FrequencyView(
        modifier = Modifier,
        frequency = 162.469,
        enabled = true,
        greenZone = true,
        onMicClick = { },
        onPlayClick = {})
}
