/*
 * Defines the app's fixed palette as Compose colors in one singleton object, so composables such
 * as the tuning picker label share the same values.
 */
package com.t4a.guitartuner.ui.compose.theme

import androidx.compose.ui.graphics.Color

object Colors {
    val mainColor = Color(0xFF0079B2)
    val secondaryColor = Color(0xFF4CBD24)
    val lightGray = Color(0xFFDAE2E6)
    val mediumGray = Color(0xFF7A7A7A)
    val topAreaBackground = Color(0xFF002738)
    val meterBackground = Color(0xFF083347)
    val masterFrequencyBackground = Color(0xFF1B202A)
    val topBarBackground = Color(0xFF1B202A)

}
