/*
 * Function object that takes a name string and ignores it, returning Unit.
 */
package com.t4a.guitartuner.ui

internal object MainScreenNameAction : (String) -> Unit {
    override fun invoke(name: String) {}
}
