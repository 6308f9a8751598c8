/*
 * Wraps the additional-info toggle action and calls it when invoked.
 */
package com.t4a.guitartuner.ui

internal class AdditionalInfoToggleForwarder(
    private val toggleShowAdditionalInfo: () -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleShowAdditionalInfo.invoke()
    }
}
