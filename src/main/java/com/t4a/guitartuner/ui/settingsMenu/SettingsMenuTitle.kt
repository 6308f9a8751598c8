/*
 * A composable that takes an optional Modifier and emits no UI content.
 */
package com.t4a.guitartuner.ui.settingsMenu

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SettingsMenuTitle(
    modifier: Modifier = Modifier,
) {
}
