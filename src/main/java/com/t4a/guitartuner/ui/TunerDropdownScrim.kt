/*
 * Draws a full-screen scrim, black at 40% opacity, that hides the tuner dropdown when tapped. The
 * top-level composable builds a TunerDropdownScrim around the callback and calls its Content
 * inside an animated visibility scope.
 */
package com.t4a.guitartuner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class TunerDropdownScrim(private val hideTunerDropdown: () -> Unit) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The size is set before the background and the click handler, so both the tint and the
        // tappable area cover the whole parent.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(onClick = hideTunerDropdown)
        )
    }
}

/**
 * The only argument is the callback; each call builds a fresh TunerDropdownScrim around it.
 */
@Composable
fun AnimatedVisibilityScope.TunerDropdownContent(hideTunerDropdown: () -> Unit) =
    with(TunerDropdownScrim(hideTunerDropdown)) { Content() }
