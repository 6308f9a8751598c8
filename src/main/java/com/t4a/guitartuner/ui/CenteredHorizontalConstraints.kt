/*
 * Constrains a composable between its parent's top and bottom with 16 dp margins, centers it
 * horizontally, and makes it as wide as its content.
 */
package com.t4a.guitartuner.ui

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

object CenteredHorizontalConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top, margin = 16.dp)
        scope.bottom.linkTo(scope.parent.bottom, margin = 16.dp)
        scope.centerHorizontallyTo(scope.parent)
        scope.width = Dimension.wrapContent
        // fillToConstraints makes the height span the two linked edges: in a 600 dp tall parent it
        // becomes 600 - 16 - 16 = 568 dp.
        scope.height = Dimension.fillToConstraints
    }
}
