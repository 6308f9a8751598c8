package com.t4a.guitartuner.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.Group

/**
 * Holds each composable lambda once, so the same instance is reused on every recomposition.
 * lambda3 wraps lambda2, which wraps lambda1.
 */
internal object ComposableSingletonsInstrumentSVGView {
    internal val lambda1: @Composable () -> Unit = instrumentSVGViewLambda1

    /**
     * The group is named "strings" but sets no transform, so lambda1 draws in the painter's own
     * coordinates.
     */
    internal val lambda2: @Composable () -> Unit = {
        Group(name = "strings", content = lambda1)
    }

    // Vector painter content: (viewportWidth, viewportHeight)
    internal val lambda3: @Composable (Float, Float) -> Unit = { _, _ ->
        Group(name = "instrumentHead", content = lambda2)
    }
}
