/*
 * Stop-or-dispose result for a Compose lifecycle start/stop effect: when the lifecycle stops or
 * the effect leaves composition, it writes one Timber debug log line.
 */
package com.t4a.guitartuner.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import timber.log.Timber

class MainScreenLifecycleStopOrDispose(private val scope: LifecycleStartStopEffectScope) :
        LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        scope.run { Timber.d("LifecycleCompose onStopOrDispose") }
    }
}
