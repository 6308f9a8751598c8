/*
 * Receives each pitch-detection result and smooths it through a time-windowed buffer kept on the
 * TunerController, then drives the tuner display from the smoothed frequency. Only results with a
 * positive pitch, a probability above the controller's threshold and no string sample playing are
 * processed. Each call prunes old buffer entries, averages what remains, and adds the new sample
 * only if the buffer is empty or the sample is within 75%–125% of that average. Display updates
 * and string changes are posted to the activity's UI thread through UpdateDisplayRunnable and
 * SelectStringRunnable, which read the shared controller fields.
 */
package com.t4a.guitartuner.controllers

import android.os.SystemClock
import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.pitch.PitchDetectionHandler
import be.tarsos.dsp.pitch.PitchDetectionResult
import com.t4a.guitartuner.models.TuningProvider
import com.t4a.guitartuner.utils.getCents
import com.t4a.guitartuner.utils.getClosestNote
import com.t4a.guitartuner.utils.getNoteFrequency
import com.t4a.guitartuner.utils.round
import kotlin.jvm.internal.Ref
import timber.log.Timber

internal class PitchHandler(val controller: TunerController) : PitchDetectionHandler {
    override fun handlePitch(pitchDetectionResult: PitchDetectionResult, audioEvent: AudioEvent) {
        // A pitch of zero or below means no pitch was found, so only real detections are logged.
        if (pitchDetectionResult.pitch > 0) {
            Timber.d("PitchDetectionStream ${pitchDetectionResult.pitch.round(2)} - ${pitchDetectionResult.probability.round(2)}")
        }

        val pitch: Double = pitchDetectionResult.pitch.toDouble()
        val probability: Double = pitchDetectionResult.probability.toDouble()
        val volume: Double = audioEvent.rms

        val cents: Double

        /*
        |------------------------------ Algorithm Run ---------------------------------
        |
        |   - Compute the average value of probability, frequency, and root mean square
        |   - Must have positive pitch, probability above the threshold,
        |     and no string sample playing
        |
        |--------------------------------------------------------------------------------
        */
        if (pitch > 0 && probability > controller.probabilityThreshold) {
            if (controller.stringSamplePlaying == -1) {
                /*
                |-----------------------------Frequency Buffer -------------------------------
                |   - Basic Algorithm
                |       - Samples older than the buffer window are removed
                |       - New central frequency is the average of the remaining samples
                |       - The first sample is always added
                |       - Later samples are only added within 75% to 125% of the
                |         central frequency
                |
                |   - If the sample is inside the range
                |       - Add pitch, probability, and volume to the collection
                |       - Find the closest note
                |
                |----------------------------------------------------------------------------
                */
                controller.currentTime = SystemClock.uptimeMillis()
                // The sums are reset on every call because the averages are rebuilt from whatever
                // survives pruning.
                controller.frequenciesSum = 0.0
                controller.averageProbability = 0.0
                controller.averageVolume = 0.0
                controller.numberOfFrequencies = 0

                // Strip out frequencies that no longer belong
                var output = ""
                // Removing through the key iterator deletes the whole map entry while looping.
                // Each value array holds pitch, probability and volume at indices 0, 1 and 2.
                val iterator = controller.frequenciesBuffer.keys.iterator()
                while (iterator.hasNext()) {
                    controller.iteratorTime = iterator.next()
                    // Example: with a 500 ms window at time 10,000, an entry stamped 9,400 is
                    // dropped and one stamped 9,600 is kept.
                    if (controller.iteratorTime < controller.currentTime - controller.frequencyBufferWindow) {
                        iterator.remove()
                    } else {
                        controller.numberOfFrequencies++
                        output += "${controller.frequenciesBuffer[controller.iteratorTime]!![0]} | "
                        controller.frequenciesSum += controller.frequenciesBuffer[controller.iteratorTime]!![0]
                        controller.averageProbability += controller.frequenciesBuffer[controller.iteratorTime]!![1]
                        controller.averageVolume += controller.frequenciesBuffer[controller.iteratorTime]!![2]
                    }
                }

                // Calculate the averages
                controller.averageFrequency = controller.frequenciesSum / controller.numberOfFrequencies
                // If nothing survived pruning, numberOfFrequencies is 0, so these averages and
                // averageFrequency are NaN (0/0). That NaN is what skips the display update below.
                controller.averageProbability /= controller.numberOfFrequencies
                controller.averageVolume /= controller.numberOfFrequencies

                // Continue with detection algorithm
                if (controller.frequenciesBuffer.isEmpty()) {
                    // An empty buffer always accepts the sample so that later calls have an
                    // average. averageFrequency stays NaN for this call.
                    controller.frequenciesBuffer[controller.currentTime] = arrayOf<Double>(pitch, pitchDetectionResult.probability.toDouble(), volume)
                } else {
                    // The average was taken before this sample is stored, so the pitch is judged
                    // against earlier samples only. Example: an average of 110 Hz accepts pitches
                    // strictly between 82.5 and 137.5 Hz, so a 220 Hz octave jump is not stored.
                    val bigEnough: Boolean = pitch > (controller.averageFrequency * 0.75)
                    val smallEnough: Boolean = pitch < (controller.averageFrequency * 1.25)

                    val toBig: Int = (pitch > (controller.averageFrequency * (2.0 - controller.octaveRange))).compareTo(
                        (pitch < (controller.averageFrequency * (2.0 + controller.octaveRange))))

                    if (bigEnough && smallEnough) { // Within 25% of the average frequency
                        controller.frequenciesBuffer[controller.currentTime] = arrayOf<Double>(pitch, pitchDetectionResult.probability.toDouble(), volume)
                        controller.currentNote = getClosestNote(controller.averageFrequency, controller.preferences.referenceTuning)
                        if (!controller.preferences.isChromaticMode) {
                            if (controller.stringDetection) {
                                // IntRef passes the chosen index to SelectStringRunnable, which
                                // reads it later on the UI thread. A new one is made on each call.
                                val index : Ref.IntRef = Ref.IntRef()
                                index.element = 0
                                val tuning = TuningProvider.getInstance(controller.act)
                                var counter = 0

                                // Each note is compared with the current best, so on a tie the
                                // earlier string is kept. Example: with notes at 82 and 110 Hz and
                                // a pitch of 112, the differences are 30 and 2, so the index
                                // becomes 1. currentNote is replaced only when a later note wins.
                                for (i in tuning.getSelectedTuning().notesArray) {
                                    val noteFrequency = getNoteFrequency(i, controller.preferences.referenceTuning)
                                    val currentDifference : Double = Math.abs(pitch - noteFrequency)
                                    val bestDifference : Double = Math.abs(pitch - getNoteFrequency(tuning.getSelectedTuning().getNote(index.element), controller.preferences.referenceTuning))

                                    if (currentDifference < bestDifference) {
                                        index.element = counter
                                        controller.currentNote = i
                                    }
                                    counter++
                                }
                                // Work is posted only when the nearest string differs from the
                                // current target, so a steady note does not repost every call.
                                if (tuning.getSelectedTuning().getNote(index.element) != controller.targetNote) {
                                    // Select string on main thread
                                    controller.act.runOnUiThread(SelectStringRunnable(this, index))
                                    controller.updateTargets(controller.currentNote)
                                }
                            }
                        } else {
                            controller.updateTargets(controller.currentNote)
                        }
                    }
                }

                // Cents are measured from the smoothed average to the target, which may just have
                // changed. A rejected sample still refreshes the display with the existing
                // average.
                val noteFrequency = getNoteFrequency(controller.targetNote, controller.preferences.referenceTuning)
                cents = getCents(controller.averageFrequency, noteFrequency)

                // Update the display on the main thread
                if(!controller.averageFrequency.isNaN())
                // UpdateDisplayRunnable reads averageFrequency again when it runs on the UI
                // thread.
                controller.act.runOnUiThread(UpdateDisplayRunnable(this, cents, volume))
            }
        }
    }
}
