package com.t4a.guitartuner.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * This file centralizes all color definitions for the application.
 */
object Colors {
    // Brand colors
    val mainColor = Color(0xFF0079B2)

    val secondaryColor = Color(0xFF4CBD24)

    // Light UI element colors
    val veryLightGray = Color(0xFFF2F7FA)
    val lightGray = Color(0xFFDCE2E6)
    val mediumGray = Color(0xFF7A7A7A)

    // Background colors
    val topAreaBackground = Color(0xFF002738)
    val meterBackground = Color(0xFF083347)
    val masterFrequencyBackground = Color(0xFF1B202A)
    /**
     * Same value as masterFrequencyBackground, but a separate entry so either can change alone.
     */
    val topBarBackground = Color(0xFF1B202A)

    // Grey palette
    val darkGrey = Color(0xFF2D2D2D)
    /**
     * Differs from mediumGray above; the Gray and Grey spellings are different shades.
     */
    val mediumGrey = Color(0xFF4D4D4D)
    val lightGrey = Color(0xFF6D6D6D)

    val red = Color(0xFFE72929)
}
