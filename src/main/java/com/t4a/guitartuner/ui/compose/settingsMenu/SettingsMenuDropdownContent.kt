/*
 * Adds three language entries (English, Italian, German) to a dropdown column, reusing the shared
 * content lambdas from SettingsMenuLanguageItems. Each click handler is built with the expanded
 * flag and remembered with that flag as its key. A new handler is made only when a different
 * MutableState is passed in.
 */
package com.t4a.guitartuner.ui.compose.settingsMenu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.SettingsMenuDropdownContent(
    notationLanguageDropdownExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = SettingsMenuLanguageItems.englishItem,
        onClick = remember(notationLanguageDropdownExpanded) {
            // Handlers 1, 2 and 3 match the English, Italian and German rows in that order.
            NotationLanguageItem1Click(notationLanguageDropdownExpanded)
        }
    )
    DropdownMenuItem(
        text = SettingsMenuLanguageItems.italianItem,
        onClick = remember(notationLanguageDropdownExpanded) {
            NotationLanguageItem2Click(notationLanguageDropdownExpanded)
        }
    )
    DropdownMenuItem(
        text = SettingsMenuLanguageItems.germanItem,
        onClick = remember(notationLanguageDropdownExpanded) {
            NotationLanguageItem3Click(notationLanguageDropdownExpanded)
        }
    )
}
