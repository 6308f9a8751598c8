/*
 * Takes an Int argument and ignores it, performing no action at all.
 */
package com.t4a.guitartuner.ui.settingsMenu

internal object NoOpIntAction15 : (Int) -> Unit {
    override fun invoke(it: Int) = Unit
}
