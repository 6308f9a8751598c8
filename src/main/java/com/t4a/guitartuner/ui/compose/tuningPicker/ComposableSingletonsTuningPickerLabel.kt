package com.t4a.guitartuner.ui.compose.tuningPicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the stateless composable lambda used by the tuning picker label,
 * created once so it is not re-allocated on every recomposition.
 */
object `ComposableSingletons$TuningPickerLabelKt` {
    /**
     * Built once when the object is first used; false turns off change tracking, so callers share
     * one instance across recompositions.
     */
    @JvmField
    var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            785805514,
            false,
            `ComposableSingletons$TuningPickerLabelKt$1`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Returns the current field value, so any reassignment of lambda_1 shows here.
     */
    internal fun getLambda_1(): Function3<RowScope, Composer, Int, Unit> {
        return lambda_1
    }
}
