/*
 * Wraps the reference-frequency setter and passes each Int it receives through unchanged.
 */
package com.t4a.guitartuner.ui

internal class ReferenceFrequencyForwarder(
    private val setReferenceFrequency: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(referenceFrequency: Int) {
        setReferenceFrequency.invoke(referenceFrequency)
    }
}
