package com.t4a.guitartuner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.t4a.guitartuner.ui.elements.Toast

/**
 * toastText goes to Toast as its text; dismissing it calls hideToast.
 */
class ToastContent(
    private val toastText: Int,
    private val hideToast: () -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Toast(text = toastText, onDismissSnackbar = hideToast)
    }
}
