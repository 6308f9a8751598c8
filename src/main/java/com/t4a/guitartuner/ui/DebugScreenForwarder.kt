/*
 * Wraps the debug-screen action and calls it unchanged whenever invoked.
 */
package com.t4a.guitartuner.ui

internal class DebugScreenForwarder(private val showDebugScreen: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        showDebugScreen.invoke()
    }
}
