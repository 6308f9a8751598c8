/*
 * Builds the pieces of the instrument picture. It provides the neck image chosen by instrument
 * name, a painter body that strokes a path string in green, and constraint blocks. Those blocks
 * stretch the head over the layout, lay an overlay exactly over a reference and place each key on
 * a guideline at a horizontal bias. The key bias is offsetX, or 1 − offsetX for left-handed
 * players, so a key at 0.2 moves to 0.8. The neck is mirrored in the same way with a negative
 * horizontal scale. The painter body ignores both floats it is given.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.Path
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension
import com.t4a.guitartuner.R

/** The neck, in_<instrumentName>, beside the head; mirrored for left-handed players. */
@Composable
fun NeckView(modifier: Modifier, instrumentName: String, leftHanded: Boolean) {
    val context = LocalContext.current
    // getIdentifier returns 0 when no drawable has that name. For example, "guitar6" gives
    // in_guitar6, while an unknown name falls back to in_guitar6.
    val id = context.resources.getIdentifier("in_$instrumentName", "drawable", context.packageName)
    // The image is stretched to fill its bounds and takes 30% of the available height. A scale of
    // -1 on x flips it for left-handed players without changing its size.
    Image(
        painter = painterResource(if (id != 0) id else R.drawable.in_guitar6),
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = modifier.fillMaxHeight(0.3f).scale(if (leftHanded) -1f else 1f, 1f)
    )
}

/** Draws overlayPath, the selected string, in the viewport. */
fun vectorPainterContent(overlayPath: String): @Composable (Float, Float) -> Unit = { _, _ ->
    Path(pathData = PathParser().parsePathString(overlayPath).toNodes(), stroke = SolidColor(Color(0xFF4CAF50)), strokeLineWidth = 12f)
}

/** The head fills the layout. */
fun baseConstraint(): ConstrainScope.() -> Unit = {
    linkTo(parent.start, parent.top, parent.end, parent.bottom)
    width = Dimension.fillToConstraints
    height = Dimension.fillToConstraints
}

/** The overlay covers the head ref. */
fun helperConstraint(ref: ConstrainedLayoutReference): ConstrainScope.() -> Unit = {
    linkTo(ref.start, ref.top, ref.end, ref.bottom)
    width = Dimension.fillToConstraints
    height = Dimension.fillToConstraints
}

/** A key at offsetX across the head (mirrored for left-handed players), its top on guideTop. */
fun noteConstraint(leftHanded: Boolean, offsetX: Float, boxWidth: Float, guideTop: ConstraintLayoutBaseScope.HorizontalAnchor):
        ConstrainScope.() -> Unit = {
    top.linkTo(guideTop)
    linkTo(parent.start, parent.end, bias = if (leftHanded) 1f - offsetX else offsetX)
}
