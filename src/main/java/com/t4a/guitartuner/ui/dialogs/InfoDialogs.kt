package com.t4a.guitartuner.ui.dialogs

import androidx.annotation.StringRes
import com.t4a.guitartuner.R

/**
 * The help dialogs of the settings, each with its title and text.
 */
enum class InfoDialogs(@StringRes val title: Int, @StringRes val text: Int) {
    ReferenceFrequency(R.string.prefs_reference_frequency, R.string.prefs_reference_frequency_help),
    Sensitivity(R.string.prefs_sensitivity, R.string.prefs_sensitivity_help)
}
