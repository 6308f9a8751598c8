/*
 * Pins all four edges of a composable to its parent and makes both dimensions fill those links,
 * the same constraints FillParentConstraints sets.
 */
package com.t4a.guitartuner.ui

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

object FillParentConstraintsAlt : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
        scope.bottom.linkTo(scope.parent.bottom)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
        // Both dimensions must fill the constraints, or the paired edge links would just center
        // the element at its content size.
        scope.width = Dimension.fillToConstraints
        scope.height = Dimension.fillToConstraints
    }
}
