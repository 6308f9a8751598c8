/*
 * Renders the top bar from the current tuning's name and notes and the mode flags, wrapping each
 * of the three callbacks in a forwarder object.
 */
package com.t4a.guitartuner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.t4a.guitartuner.models.tunings.Tuning

@Composable
internal fun MainScreenTopBar(
    tuning: Tuning,
    openDrawer: () -> Unit,
    toggleStringDetection: () -> Unit,
    toggleCustomTuningDropdown: () -> Unit,
    stringDetection: Boolean,
    chromaticMode: Boolean,
    isBetaVersion: Boolean,
) {
    // Each forwarder is remembered with its callback as the key, so the same instance is reused
    // across recompositions until that callback changes, and a new callback yields a new
    // forwarder.
    TopBar(
        openDrawer = remember(openDrawer) { OpenDrawerForwarder(openDrawer) },
        toggleStringDetection = remember(toggleStringDetection) { StringDetectionForwarder(toggleStringDetection) },
        toggleTunerDropdown = remember(toggleCustomTuningDropdown) { TunerDropdownForwarder(toggleCustomTuningDropdown) },
        tuningName = tuning.name,
        tuningNotes = tuning.notes,
        stringDetectionEnabled = stringDetection,
        chromaticMode = chromaticMode,
        isBetaVersion = isBetaVersion
    )
}
