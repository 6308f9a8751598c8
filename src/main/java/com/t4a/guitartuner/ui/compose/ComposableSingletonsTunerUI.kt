/*
 * Exposes tunerUILambda1 and tunerUILambda2 as two composable lambdas held once for reuse.
 */
package com.t4a.guitartuner.ui.compose

import androidx.compose.runtime.Composable

internal object ComposableSingletonsTunerUI {
    internal val lambda1: @Composable () -> Unit = tunerUILambda1

    internal val lambda2: @Composable () -> Unit = tunerUILambda2
}
