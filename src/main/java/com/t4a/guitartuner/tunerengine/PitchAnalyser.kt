/*
 * Runs TarsosDSP's YIN on the float buffer last passed to setAudioBuffer. It returns the pitch,
 * probability, level, nearest note and cents, stamped with now(). The detector is created lazily
 * from sampleRate and audioBufferSize and dropped when either of those setters runs, so new
 * settings take effect on the next getYinResult.
 */
package com.t4a.guitartuner.tunerengine

import be.tarsos.dsp.pitch.Yin
import com.t4a.guitartuner.utils.findNearestNote
import com.t4a.guitartuner.utils.now
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Finds the pitch of the current audio window with TarsosDSP's YIN.
 */
class PitchAnalyser {

    /**
     * One analysed window. note is the nearest note at 440 Hz, or "None" when no pitch was found;
     * volumeRMS and volumeDb are the window's level.
     */
    data class PitchResult(
        val note: String,
        val valid: Boolean,
        var pitch: Float,
        val probability: Float,
        val volumeRMS: Double,
        val volumeDb: Double,
        val cents: Double,
        val timestamp: Long
    )

    private var overlap = 0
    private var sampleRate = 8000
    private var audioBufferSize = 640
    /**
     * The detector is sized from audioBufferSize, not from this array, and setAudioBuffer does not
     * reset it.
     */
    private var audioBuffer = FloatArray(audioBufferSize)
    private var yin: Yin? = null

    fun setOverlap(overlap: Int) {
        this.overlap = overlap
    }

    fun setSampleRate(sampleRate: Int) {
        this.sampleRate = sampleRate
        yin = null
    }

    fun setAudioBufferSize(audioBufferSize: Int) {
        this.audioBufferSize = audioBufferSize
        yin = null
    }

    fun setAudioBuffer(audioBuffer: FloatArray) {
        this.audioBuffer = audioBuffer
    }

    fun getYinResult(): PitchResult {
        val detector = yin ?: Yin(sampleRate.toFloat(), audioBufferSize).also { yin = it }
        val result = detector.getPitch(audioBuffer)
        // Example: a buffer of constant 0.5 gives rms 0.5 and about -6.02 dB; an all-zero buffer
        // gives -Infinity dB.
        val rms = sqrt(audioBuffer.sumOf { (it * it).toDouble() } / audioBuffer.size)
        val db = 20 * log10(rms)
        // Unpitched windows keep their probability and level but report pitch and cents as -1.
        if (!result.isPitched || result.pitch <= 0) {
            return PitchResult("None", false, -1.0f, result.probability, rms, db, -1.0, now())
        }
        // Note and cents are fixed to a 440 Hz reference here.
        val note = findNearestNote(result.pitch.toDouble(), 440)
        return PitchResult(note.name, true, result.pitch, result.probability, rms, db,
            note.findCents(result.pitch.toDouble(), 440.0), now())
    }
}
