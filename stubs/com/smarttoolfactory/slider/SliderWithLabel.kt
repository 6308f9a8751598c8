// Stand-in for the smarttoolfactory Compose slider (com.smarttoolfactory.slider), which no
// registry here serves: it takes the calls as this app makes them and hands on to material3's
// Slider, with the label above or below it.
package com.smarttoolfactory.slider

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class LabelPosition { Top, Bottom }

class SliderBrushColor(val color: Color)

class MaterialSliderColors(val thumbColor: SliderBrushColor, val activeTrackColor: SliderBrushColor,
                           val inactiveTrackColor: SliderBrushColor)

object MaterialSliderDefaults {
    fun defaultColors(thumbColor: SliderBrushColor, activeTrackColor: SliderBrushColor, inactiveTrackColor: SliderBrushColor) =
        MaterialSliderColors(thumbColor, activeTrackColor, inactiveTrackColor)
}

@Composable
fun SliderWithLabel(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
    label: @Composable () -> Unit = {},
    sliderHeight: Dp = 4.dp,
    colors: MaterialSliderColors? = null,
    labelPosition: LabelPosition = LabelPosition.Top,
    labelOffset: Dp = 0.dp
) {
    Column(modifier) {
        if (labelPosition == LabelPosition.Top) Column(Modifier.offset(y = labelOffset)) { label() }
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            onValueChangeFinished = onValueChangeFinished,
            modifier = Modifier.height(sliderHeight * 4),
            colors = if (colors == null) SliderDefaults.colors() else SliderDefaults.colors(
                thumbColor = colors.thumbColor.color,
                activeTrackColor = colors.activeTrackColor.color,
                inactiveTrackColor = colors.inactiveTrackColor.color
            )
        )
        if (labelPosition == LabelPosition.Bottom) Column(Modifier.offset(y = -labelOffset)) { label() }
    }
}
