package com.t4a.guitartuner.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import timber.log.Timber

/**
 * Logs the start event, then hands the scope to MainScreenLifecycleStopOrDispose for the stop or
 * dispose step.
 */
internal object LifecycleStartEffectLambda : (LifecycleStartStopEffectScope) -> LifecycleStopOrDisposeEffectResult {
    override fun invoke(scope: LifecycleStartStopEffectScope): LifecycleStopOrDisposeEffectResult {
        Timber.d("LifecycleCompose onStart")
        return MainScreenLifecycleStopOrDispose(scope)
    }
}
