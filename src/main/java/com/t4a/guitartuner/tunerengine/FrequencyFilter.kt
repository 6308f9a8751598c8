package com.t4a.guitartuner.tunerengine

import com.t4a.guitartuner.utils.now
import kotlin.math.log
import kotlin.math.pow
import kotlin.math.round
import kotlin.random.Random

/**
 * Window for pitch samples: anything older than 500 ms no longer counts as recent.
 */
private const val BUFFER_MS = 500L

/**
 * Turns the raw pitch results of the engine into a steady frequency: a weighted average over the
 * recent results, with octave jumps folded back and short drop-outs bridged.
 */
class FrequencyFilter {
    enum class Status { SILENCE, VALID, FAKE }

    data class Output(val status: Status, val frequency: Double, val probability: Double, val rms: Double)

    /** Results below this YIN probability count as unpitched; see probabilityThreshold(). */
    var probabilityThreshold = probabilityThreshold(50)

    var lastKnownFrequency: Double = 0.0
    var lastKnownProbability: Double = 0.0

    private var frequencyBuffer: List<PitchAnalyser.PitchResult> = ArrayList()

    fun filter(pitchResult: PitchAnalyser.PitchResult): Output {
        val freqBuff = frequencyBuffer.filter {
            it.timestamp > now() - BUFFER_MS
        }.toMutableList()
        // Copied because the octave fold below rewrites pitch, and the caller's result must
        // keep the raw value.
        var newPitch = pitchResult.copy(valid = pitchResult.valid && pitchResult.probability >= probabilityThreshold)
        var status = Status.SILENCE
        var mostProbable = 0.0
        var mostProbableFrequency = 0.0F
        var avgProbability = 0.0
        var avgFrequency = 0.0

        // Find most probable note
        var largestWeight = 0.0
        var avgRMS = 0.0

        // Conclude averages
        if (freqBuff.isNotEmpty()) {
            // Averages run over the whole stored buffer, older entries included; the filtered
            // list only decides whether any sample from the last BUFFER_MS exists.
            val fullBuff = frequencyBuffer.toMutableList()
            fullBuff.forEach {
                // Only probabilities above 0.8 add to the weighted frequency average. Example:
                // 0.95 gives weight 0.15 and 0.7 gives weight 0; if every weight is 0 the
                // later division is 0/0.
                var weight =
                    it.probability - 0.8
                if (weight < 0) weight = 0.0
                avgFrequency += it.pitch * weight
                avgProbability += weight
                mostProbable += it.probability
                avgRMS += it.volumeRMS
                if (it.probability > largestWeight) {
                    mostProbableFrequency = it.pitch
                    largestWeight = it.probability.toDouble()
                }
            }
            // This yields the mean probability of the buffer, not its maximum.
            mostProbable /= fullBuff.size
            avgRMS /= fullBuff.size
            avgFrequency /= avgProbability
        } else {
            avgFrequency = 0.0
            mostProbable = 0.0
            avgRMS = 0.0
        }

        // Catch division by 0
        if (avgFrequency.isNaN()) {
            // Double.MIN_VALUE is positive, so the FAKE branch below still treats the average
            // as present.
            avgFrequency = Double.MIN_VALUE
        }

        if (freqBuff.isEmpty()) {
            // An empty window is only seeded by a confident pitch between 20 and 2400 Hz, so
            // the first stored value is never an out-of-range reading.
            if (newPitch.valid
                && newPitch.pitch > 20
                && newPitch.pitch < 2400
                && newPitch.probability > 0.90f
            ) {
                freqBuff.add(newPitch)
                status = Status.VALID
            }
        } else {
            if (newPitch.valid && newPitch.probability > 0.90f) {

                val normalisedFrequency = newPitch.pitch / avgFrequency
                // Nearest power of two, so octave jumps are folded back
                val power = 2.0.pow(
                    round(
                        log(
                            normalisedFrequency, base = 2.0
                        )
                    )
                )
                val difference = normalisedFrequency - power

                // The new pitch is divided by the average and snapped to the nearest power of
                // two, so octave jumps are folded back. Example: average 110 Hz, new 220.5 Hz
                // gives 2.0045, power 2 and difference 0.0045, so 110.25 Hz is stored. A new
                // 300 Hz gives 2.727 and difference 0.727, so it is dropped and the status
                // stays SILENCE.
                if (difference in -0.05..0.05) {

                    newPitch.pitch =
                        (newPitch.pitch / power).toFloat()

                    freqBuff.add(newPitch)

                    // Records the highest-probability pitch already in the buffer before this
                    // sample, which the FAKE branch reuses.
                    lastKnownFrequency = mostProbableFrequency.toDouble()
                    lastKnownProbability = largestWeight
                    status = Status.VALID
                }

            } else if (avgFrequency > 0) {
                // An invalid or low-probability sample during an active note reports the last
                // accepted peak frequency with ±0.05% jitter. Example: 110 Hz gives 109.945 to
                // 110.055 Hz. Before any sample has been accepted, lastKnownFrequency is 0,
                // so the output is 0.
                status = Status.FAKE
                avgFrequency =
                    lastKnownFrequency * Random.nextDouble(0.9995, 1.0005)
            }
        }
        frequencyBuffer = freqBuff
        return Output(status, avgFrequency, mostProbable, avgRMS)
    }

    companion object {
        /**
         * Above 80 the threshold is fixed at 0.05. Below that it falls linearly from 1.0 at 0, through
         * 0.525 at 40, to 0.05 at 80, so it is continuous at 80.
         */
        fun probabilityThreshold(sensitivity: Int): Float {
            if (sensitivity > 80) {
                return 0.05f
            } else {
                return (0.05 + 0.95 * (1 - (sensitivity) / 80.0)).toFloat()
            }
        }
    }
}
