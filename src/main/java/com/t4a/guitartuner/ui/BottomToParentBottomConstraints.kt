/*
 * Anchors a composable's bottom edge to its parent's bottom edge, with no margin and no size set.
 */
package com.t4a.guitartuner.ui

import androidx.constraintlayout.compose.ConstrainScope

object BottomToParentBottomConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
    }
}
