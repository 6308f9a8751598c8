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
object `ComposableSingletons$SettingsMenuKt` {

    /**
     * The content lambdas live once in this object, so every use gets the same instance instead of
     * a new lambda each composition. lambda_1 to lambda_3 show the flag, then the name with a 4dp
     * gap.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_en), contentDescription = "Language-en")
        Text(text = "English", modifier = Modifier.padding(start = 4.dp))
    }

    internal val lambda_2: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_it), contentDescription = "Language-it")
        Text(text = "Italian", modifier = Modifier.padding(start = 4.dp))
    }

    internal val lambda_3: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_de), contentDescription = "Language-de")
        Text(text = "German", modifier = Modifier.padding(start = 4.dp))
    }

    /**
     * lambda_4 and lambda_5 show the same pairs with no gap.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_en), contentDescription = "Language-en")
        Text(text = "English")
    }

    internal val lambda_5: @Composable () -> Unit = {
        Image(painter = painterResource(id = R.drawable.language_it), contentDescription = "Language-it")
        Text(text = "Italian")
    }

    /**
     * lambda_6 and lambda_7 need a RowScope receiver and put the text before the flag.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(text = "English")
        Image(painter = painterResource(id = R.drawable.language_en), contentDescription = "Language-en")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(text = "Italian")
        Image(painter = painterResource(id = R.drawable.language_it), contentDescription = "Language-it")
    }
}
