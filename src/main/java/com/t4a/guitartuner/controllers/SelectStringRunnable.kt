/*
 * Selects, on the UI thread, the string whose index PitchHandler found.
 */
package com.t4a.guitartuner.controllers

import kotlin.jvm.internal.Ref

internal class SelectStringRunnable(val pitch: PitchHandler, val index: Ref.IntRef) : Runnable {
    override fun run() {
        pitch.controller.setSelectedString(index.element)
    }
}
