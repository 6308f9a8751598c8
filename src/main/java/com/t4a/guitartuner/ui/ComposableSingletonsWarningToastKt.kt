/*
 * Provides the warning toast's Material Warning icon. Its null contentDescription makes
 * accessibility services treat it as decorative.
 */
package com.t4a.guitartuner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsWarningToastKt {
    internal val warningIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Warning,
            contentDescription = null
        )
    }
}
