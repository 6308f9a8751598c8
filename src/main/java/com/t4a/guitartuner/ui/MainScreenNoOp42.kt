/*
 * Function object with no parameters whose invoke returns without doing anything.
 */
package com.t4a.guitartuner.ui

internal object MainScreenNoOp42 : () -> Unit {
    override fun invoke() {}
}
