/*
 * Builds the constraints for a band that stretches between two vertical guidelines and is centred
 * vertically on a horizontal one, with its height taken from its width; TunerView uses it for the
 * scale image.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope.HorizontalAnchor
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope.VerticalAnchor
import androidx.constraintlayout.compose.Dimension

/** Spans the view between the start and end guidelines, centred on the middle guideline with a 3:1 ratio. */
internal class GuidelineStartEndConstraint(
    private val guidelineStart: VerticalAnchor,
    private val guidelineEnd: VerticalAnchor,
    private val guidelineMiddle: HorizontalAnchor) :
    (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            start.linkTo(guidelineStart, 0.dp, 0.dp)
            end.linkTo(guidelineEnd, 0.dp, 0.dp)
            top.linkTo(guidelineMiddle, 0.dp, 0.dp)
            bottom.linkTo(guidelineMiddle, 0.dp, 0.dp)
            width = Dimension.fillToConstraints
            // The ratio is width to height, so a band 320 dp wide is about 107 dp tall.
            height = Dimension.ratio("3:1")
        }
    }
}
