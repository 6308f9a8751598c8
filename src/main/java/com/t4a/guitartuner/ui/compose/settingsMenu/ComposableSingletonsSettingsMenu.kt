package com.t4a.guitartuner.ui.compose.settingsMenu

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.t4a.guitartuner.R

/**
 * Singleton lambda instances for SettingsMenu.
 */
object SettingsMenuLanguageItems {

    /**
     * The content lambdas live once in this object, so every use gets the same instance instead of
     * a new lambda each composition. englishItem, italianItem and germanItem show the flag, then
     * the name with a 4dp gap.
     */
    internal val englishItem: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_en), contentDescription = "Language-en")
        Text(text = "English", modifier = Modifier.padding(start = 4.dp))
    }

    internal val italianItem: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_it), contentDescription = "Language-it")
        Text(text = "Italian", modifier = Modifier.padding(start = 4.dp))
    }

    internal val germanItem: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_de), contentDescription = "Language-de")
        Text(text = "German", modifier = Modifier.padding(start = 4.dp))
    }

    /**
     * englishLabel and italianLabel show the same pairs with no gap.
     */
    internal val englishLabel: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_en), contentDescription = "Language-en")
        Text(text = "English")
    }

    internal val italianLabel: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_it), contentDescription = "Language-it")
        Text(text = "Italian")
    }

    /**
     * englishLabelTextFirst and italianLabelTextFirst need a RowScope receiver and put the text
     * before the flag.
     */
    internal val englishLabelTextFirst: @Composable RowScope.() -> Unit = {
        Text(text = "English")
        Image(painter = painterResource(id = R.drawable.language_en), contentDescription = "Language-en")
    }

    internal val italianLabelTextFirst: @Composable RowScope.() -> Unit = {
        Text(text = "Italian")
        Image(painter = painterResource(id = R.drawable.language_it), contentDescription = "Language-it")
    }
}
