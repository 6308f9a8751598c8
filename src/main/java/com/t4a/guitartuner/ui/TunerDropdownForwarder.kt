/*
 * Wraps the tuning-dropdown toggle and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class TunerDropdownForwarder(
    private val toggleTunerDropdown: () -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleTunerDropdown.invoke()
    }
}
