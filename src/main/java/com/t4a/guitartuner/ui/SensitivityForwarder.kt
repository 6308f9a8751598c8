/*
 * Wraps the sensitivity setter and passes each Int value through unchanged.
 */
package com.t4a.guitartuner.ui

internal class SensitivityForwarder(
    private val setSensitivity: (Int) -> Unit
) : Function1<Int, Unit> {
    override fun invoke(sensitivity: Int) {
        setSensitivity.invoke(sensitivity)
    }
}
