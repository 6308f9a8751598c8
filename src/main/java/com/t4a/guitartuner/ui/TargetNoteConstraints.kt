/*
 * Stretches a composable to fill the vertical gap above a referenced tuner view and spans it
 * across the parent's full width. Its top edge starts below an ad view when ads are shown and at
 * the parent's top otherwise.
 */
package com.t4a.guitartuner.ui

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class TargetNoteConstraints(
    private val tunerViewRef: ConstrainedLayoutReference,
    private val shouldShowAds: Boolean,
    private val adViewRef: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(tunerViewRef.top)
        // The flag is fixed when the object is built, so a change in ad visibility needs a new
        // instance before the top link moves.
        if (shouldShowAds) {
            scope.top.linkTo(adViewRef.bottom)
        } else {
            scope.top.linkTo(scope.parent.top)
        }
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
        // Both dimensions fill the links, so the height is exactly the space between the chosen
        // top anchor and the tuner view.
        scope.width = Dimension.fillToConstraints
        scope.height = Dimension.fillToConstraints
    }
}
