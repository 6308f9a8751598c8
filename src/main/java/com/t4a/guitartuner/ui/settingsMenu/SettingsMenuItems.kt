/*
 * Provides two small settings controls: a row of filter chips with one chip per NoteLanguages
 * entry, and an info icon button to place beside a setting's title.
 */
package com.t4a.guitartuner.ui.settingsMenu

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.utils.NoteLanguages

/** One chip per notation; languages is the name of the chosen one. */
@Composable
fun NotationLanguageSelector(languages: String, setNotationLanguage: (NoteLanguages) -> Unit) {
    Row {
        NoteLanguages.entries.forEach {
            // A chip is selected when its enum name equals languages exactly; a string that
            // matches no entry leaves every chip unselected. A tap passes the entry itself, not
            // its name.
            FilterChip(selected = it.name == languages, onClick = { setNotationLanguage(it) }, label = { Text(it.name) })
        }
    }
}

/** The help icon beside a setting's title. */
@Composable
fun RowScope.HelpIconButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The description comes from a string resource, so screen readers announce it as the about
        // action.
        Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.prefs_about), tint = Colors.mainColor)
    }
}
