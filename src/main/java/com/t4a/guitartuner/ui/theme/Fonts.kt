/*
 * Declares the DejaVu Sans font family from the bundled font.
 */
package com.t4a.guitartuner.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.t4a.guitartuner.R

val dejaVuSansFamily = FontFamily(Font(R.font.dejavusans))
