/*
 * Wraps a hide-dropdown callback as a function object whose invoke only forwards the call.
 */
package com.t4a.guitartuner.ui

class HideTunerDropdownAction(private val hideTunerDropdown: () -> Unit) : () -> Unit {
    override fun invoke() {
        hideTunerDropdown()
    }
}
