package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.t4a.guitartuner.R

/**
 * Holds singleton, non-parameterized Composables for the [FrequencyView].
 */
internal object ComposableSingletonsFrequencyViewKt {
    /**
     * A play icon for playing the current string.
     */
    @JvmField
    val playIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.PlayArrow,
            "Play current string",
            tint = Color.White
        )
    }

    /**
     * The text label for the microphone fix button.
     */
    @JvmField
    val micFixLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tuner_mic_fix))
    }
}
