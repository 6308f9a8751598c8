/*
 * Centres a composable on the crossing of one horizontal and one vertical guideline, as a function
 * object that constrainAs accepts in place of a ConstrainScope lambda.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope.HorizontalAnchor
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope.VerticalAnchor

/** Centres the view on the crossing of the middle and flat guidelines. */
internal class GuidelineMiddleFlatConstraint(
    private val guidelineMiddle: HorizontalAnchor,
    private val guidelineFlat: VerticalAnchor) :
    (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            // Opposite edges linked to one anchor pull equally, so the view is centred on that
            // anchor in each axis.
            top.linkTo(guidelineMiddle, 0.dp, 0.dp)
            bottom.linkTo(guidelineMiddle, 0.dp, 0.dp)
            start.linkTo(guidelineFlat, 0.dp, 0.dp)
            end.linkTo(guidelineFlat, 0.dp, 0.dp)
        }
    }
}
