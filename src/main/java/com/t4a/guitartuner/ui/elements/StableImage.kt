/*
 * Draws a drawable resource as a Compose image with an empty content description, applying the
 * caller's modifier unchanged.
 */
package com.t4a.guitartuner.ui.elements

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

@Composable
fun StableImage(
    modifier: Modifier = Modifier,
    @DrawableRes drawableResId: Int,
) {
    Image(
        painter = painterResource(id = drawableResId),
        contentDescription = "",
        modifier = modifier
    )
}
