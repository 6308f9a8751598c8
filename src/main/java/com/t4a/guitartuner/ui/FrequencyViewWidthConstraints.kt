/*
 * Places a composable just above a referenced frequency view and spans it between the parent's
 * start and end with 32 dp side margins.
 */
package com.t4a.guitartuner.ui

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * The reference must belong to the same ConstraintLayout as the scope it is applied to.
 */
class FrequencyViewWidthConstraints(
    private  val frequencyViewRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(
            scope.parent.start,
            margin = 32.dp
        )
        scope.end.linkTo(
            scope.parent.end,
            margin = 32.dp
        )
        // No top link is set, so the vertical position comes only from this bottom anchor, 16 dp
        // above the frequency view's top.
        scope.bottom.linkTo(
            frequencyViewRef.top,
            margin = 16.dp
        )
        // preferredWrapContent sizes to the content but caps it at the constraints: in a 360 dp
        // wide parent, content wider than 360 - 64 = 296 dp is held to 296 dp.
        scope.width = Dimension.preferredWrapContent
    }
}
