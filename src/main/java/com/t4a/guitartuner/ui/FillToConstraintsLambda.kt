package com.t4a.guitartuner.ui

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/**
 * Pins the view to the parent's top, start and end edges with zero height
 */
internal object FillToConstraintsLambda : (ConstrainScope) -> Unit {
    override fun invoke(constraintScope: ConstrainScope) {
        constraintScope.top.linkTo(constraintScope.parent.top)
        constraintScope.start.linkTo(constraintScope.parent.start)
        constraintScope.end.linkTo(constraintScope.parent.end)
        // The width spans the space between the parent's start and end links. With the height
        // fixed below, the element takes no vertical space.
        constraintScope.width = Dimension.fillToConstraints
        constraintScope.height = Dimension.value(0.dp)
    }
}
