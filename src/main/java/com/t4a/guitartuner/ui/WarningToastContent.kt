/*
 * Maps a warning key to a string resource and shows that resource in a WarningToast with a dismiss
 * callback, inside an animated visibility scope.
 */
package com.t4a.guitartuner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.t4a.guitartuner.R

class WarningToastContent(
    private val warningText: String,
    private val hideWarning: () -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Only bass_frequencies and raised_tuning are matched; any other key, including a
        // misspelled one, falls back to R.string.empty_string without an error.
        val currentText = when (warningText) {
            "bass_frequencies" -> {
                R.string.snackbar_warning_bass_frequencies
            }

            "raised_tuning" -> {
                R.string.snackbar_warning_raised_tuning
            }

            else -> {
                R.string.empty_string
            }
        }
        // currentText is a resource id, not the text, so WarningToast resolves the string itself.
        WarningToast(text = currentText, onDismissSnackbar = hideWarning)
    }
}

/**
 * A new WarningToastContent is built each time this composable runs, so the key is mapped again on
 * every recomposition.
 */
@Composable
fun AnimatedVisibilityScope.WarningContent(warningText: String, hideWarning: () -> Unit) =
    with(WarningToastContent(warningText, hideWarning)) { Content() }
