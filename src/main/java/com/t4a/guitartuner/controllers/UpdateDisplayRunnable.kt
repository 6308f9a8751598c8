/*
 * Sends a detection result to the tuner display on the UI thread. Cents and volume are fixed when
 * posted, but averageFrequency is read when the runnable runs.
 */
package com.t4a.guitartuner.controllers

import timber.log.Timber

internal class UpdateDisplayRunnable(val pitch: PitchHandler, val cents: Double, val volume: Double) : Runnable {
    override fun run() {
        Timber.d("Pitch DEBUG2 runOnUiThread: ${pitch.controller.averageFrequency}")
        pitch.controller.update(true, pitch.controller.averageFrequency, cents, floatArrayOf(0f), volume)
    }
}
