/*
 * Supplies a ConstraintLayout constraint block that places a view directly below the referenced
 * view, against the parent's end edge, sized to its own content.
 */
package com.t4a.guitartuner.ui

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class AdViewConstraints(private val adViewRef: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.top.linkTo(adViewRef.bottom)
        constrain.end.linkTo(constrain.parent.end)
        constrain.width = Dimension.wrapContent
        constrain.height = Dimension.wrapContent
    }
}
