/*
 * Wraps the string-detection toggle and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class StringDetectionToggleForwarder(
    private val toggleStringDetection: () -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleStringDetection.invoke()
    }
}
