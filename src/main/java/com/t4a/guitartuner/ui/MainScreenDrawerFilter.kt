/*
 * Function object that accepts every DrawerValue by always returning true.
 */
package com.t4a.guitartuner.ui

import androidx.compose.material3.DrawerValue

internal object MainScreenDrawerFilter : (DrawerValue) -> Boolean {
    override fun invoke(it: DrawerValue): Boolean = true
}
