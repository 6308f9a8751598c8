/*
 * Supplies a constraint block that aligns a view with the referenced view's bottom, start and end
 * edges, so it spans that view's full width.
 */
package com.t4a.guitartuner.ui

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class TunerViewConstraints(
    private val tunerViewRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(tunerViewRef.bottom)
        scope.start.linkTo(tunerViewRef.start)
        scope.end.linkTo(tunerViewRef.end)
        scope.width = Dimension.fillToConstraints
        // Height follows width at 1.95:1, so a view 390 units wide becomes 200 units tall.
        scope.height = Dimension.ratio("1.95:1")
    }
}
