package com.t4a.guitartuner.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.Group

/**
 * Holds each composable lambda once, so the same instance is reused on every recomposition.
 * instrumentHeadGroup wraps stringsGroup, which wraps stringPaths.
 */
internal object ComposableSingletonsInstrumentSVGView {
    internal val stringPaths: @Composable () -> Unit = instrumentSVGViewLambda1

    /**
     * The group is named "strings" but sets no transform, so stringPaths draws in the painter's own
     * coordinates.
     */
    internal val stringsGroup: @Composable () -> Unit = {
        Group(name = "strings", content = stringPaths)
    }

    // Vector painter content: (viewportWidth, viewportHeight)
    internal val instrumentHeadGroup: @Composable (Float, Float) -> Unit = { _, _ ->
        Group(name = "instrumentHead", content = stringsGroup)
    }
}
