/*
 * Shows a Toast with a text value and a dismiss callback inside an animated visibility scope. The
 * top-level composable wraps both values in a ToastContent and calls its scoped Content.
 */
package com.t4a.guitartuner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.t4a.guitartuner.ui.elements.Toast

class ToastContent(
    private val toastText: Int,
    private val hideToast: () -> Unit,
) {
    /**
     * Content is an extension on AnimatedVisibilityScope, so it can only be called inside that
     * scope, as the with block below does.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Toast(text = toastText, onDismiss = hideToast)
    }
}

/**
 * A new ToastContent is built each time this composable runs; it holds no state beyond the two
 * arguments.
 */
@Composable
fun AnimatedVisibilityScope.ToastContent(toastText: Int, hideToast: () -> Unit) =
    with(toastContent(toastText, hideToast)) { Content() }

// Out of an AnimatedVisibilityScope, the name means the class.
private fun toastContent(toastText: Int, hideToast: () -> Unit) = ToastContent(toastText, hideToast)
