/*
 * Runs when the lifecycle pauses or the effect leaves composition, logging the event and then
 * calling the stop action given at construction.
 */
package com.t4a.guitartuner.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import timber.log.Timber

internal class TunerPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val stopTuner: () -> Unit
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        Timber.d("LifecycleCompose onPauseOrDispose")
        stopTuner.invoke()
    }
}
