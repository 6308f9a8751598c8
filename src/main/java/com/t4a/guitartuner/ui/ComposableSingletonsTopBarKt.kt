/*
 * Provides the two top-bar icon lambdas as shared singletons. Both draw a white-tinted Material
 * icon: Settings for opening the menu and Star for toggling string detection. Each carries a
 * content description for accessibility services.
 */
package com.t4a.guitartuner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsTopBarKt {
    /**
     * The white tint is fixed here, so the bar behind the icon must contrast with white.
     */
    internal val openMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Settings,
            contentDescription = "Open Menu Button",
            tint = Color.White
        )
    }

    internal val stringDetectionIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Star,
            contentDescription = "Toggle string detection",
            tint = Color.White
        )
    }
}
