/*
 * Function object that takes an Int and ignores it, returning Unit.
 */
package com.t4a.guitartuner.ui

internal object MainScreenIntAction58 : (Int) -> Unit {
    override fun invoke(it: Int) {}
}
