/*
 * A singleton zero-argument function whose call returns Unit and changes nothing.
 */
package com.t4a.guitartuner.ui.settingsMenu

internal object NoOpAction9 : () -> Unit {
    override fun invoke() = Unit
}
