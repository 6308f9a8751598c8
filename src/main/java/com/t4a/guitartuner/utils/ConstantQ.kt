/*
 * Computes a constant-Q spectrum. The init block builds one sparse frequency-domain kernel per
 * log-spaced bin, holding the kept complex values and the FFT positions they apply to. calculate
 * and getMagnitudes take one FFT of an audio block and form each bin's complex coefficient as a
 * sum of products of spectrum values with its kernel. The coefficients and magnitudes arrays are
 * shared and reused on every call, so concurrent calls overwrite each other's results.
 * getMagnitudes also returns that same array each time.
 */
package com.t4a.guitartuner.utils

import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.util.fft.FFT
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import timber.log.Timber

class ConstantQ(
    sampleRate: Float,
    audioBufferSize: Float,
    minFreq: Float,
    maxFreq: Float,
    bins: Float
) {
    /**
     * FFT positions of a kernel whose summed magnitude at position i and at its mirrored position
     * j is at most this value are dropped, which keeps each kernel sparse.
     */
    private val threshold = 0.001f

    // instance variables
    private val minimumFrequency: Float
    private val maximumFrequency: Float

    // settings for the constant q transform
    private val binsPerOctave: Float

    // kernel variables
    private val q: Double = 1 / (2.0.pow(1 / bins.toDouble()) - 1)
    private val numberOfBins: Int
    private val coefficients: FloatArray
    private val magnitudes: FloatArray
    private val qKernel: Array<FloatArray?>
    /**
     * Each entry is an even offset into the interleaved real/imaginary FFT buffer, and entry j
     * pairs with kernel values 2j and 2j+1.
     */
    private val qKernelIndexes: Array<IntArray?>
    private val frequencies: FloatArray
    private val fftLength: Int

    private val fft: FFT

    /**
     * The FFT overwrites inputBuffer, which is then read as the spectrum. Results go only into
     * coefficients, and magnitudes is not updated.
     */
    fun calculate(inputBuffer: FloatArray) {
        fft.forwardTransform(inputBuffer)

        var real: Float
        var imaginary: Float
        var rTran: Float
        var iTran: Float

        for (k in qKernel.indices) {
            val currentQKernel: FloatArray? = qKernel[k]
            val currentQKernelIndexes: IntArray? = qKernelIndexes[k]

            real = 0f
            imaginary = 0f

            var i = 0
            var j = 0
            while (currentQKernel != null && i < currentQKernel.size) {
                if (currentQKernelIndexes != null) {
                    rTran = inputBuffer[currentQKernelIndexes[j]]
                    iTran = inputBuffer[currentQKernelIndexes[j] + 1]
                    // This is the complex product of spectrum value (rTran, iTran) with kernel
                    // value (kernel[i], kernel[i+1]).
                    real += rTran * currentQKernel[i] - iTran * currentQKernel[i + 1]
                    imaginary += rTran * currentQKernel[i + 1] + iTran * currentQKernel[i]
                }
                i += 2
                j++
            }
            if (currentQKernel != null) {
                coefficients[2 * k] = real
                coefficients[2 * k + 1] = imaginary
            }
        }
    }

    fun getMagnitudes(e: AudioEvent): FloatArray {
        // The clone keeps the event's buffer untouched, because the transform below overwrites its
        // argument.
        val magFFT = e.floatBuffer.clone()

        // A size mismatch is only logged, and the computation still goes ahead.
        if (magFFT.size != getFFTLength()) {
            Timber.d(String.format(
                "The length of the fft (%d) should be the same as the length of the audio buffer (%d)",
                getFFTLength(),
                magFFT.size
            ))
        }

        fft.forwardTransform(magFFT)

        var real: Float
        var imaginary: Float
        var rTran: Float
        var iTran: Float

        for (k in qKernel.indices) {
            val currentQKernel: FloatArray? = qKernel[k]
            val currentQKernelIndexes: IntArray? = qKernelIndexes[k]

            real = 0f
            imaginary = 0f

            var i = 0
            var j = 0
            while (currentQKernel != null && i < currentQKernel.size) {
                if (currentQKernelIndexes != null) {
                    rTran = magFFT[currentQKernelIndexes[j]]
                    iTran = magFFT[currentQKernelIndexes[j] + 1]
                    real += rTran * currentQKernel[i] - iTran * currentQKernel[i + 1]
                    imaginary += rTran * currentQKernel[i + 1] + iTran * currentQKernel[i]
                }
                i += 2
                j++
            }
            coefficients[2 * k] = real
            coefficients[2 * k + 1] = imaginary
        }

        // Each magnitude is sqrt(re² + im²), so a coefficient of (3, 4) gives 5.
        for (i in magnitudes.indices) {
            magnitudes[i] =
                sqrt(coefficients[2 * i] * coefficients[2 * i] + coefficients[2 * i + 1] * coefficients[2 * i + 1])
        }

        return magnitudes
    }

    private fun getFFTLength(): Int {
        return fftLength
    }

    init {
        this.minimumFrequency = minFreq
        this.maximumFrequency = maxFreq
        this.binsPerOctave = bins

        // CONSTANT Q SETUP
        numberOfBins = Math.ceil(
            binsPerOctave.toDouble() * log2(
                (maximumFrequency / minimumFrequency).toDouble()
            )
        ).toInt()
        // numberOfBins is ceil(bins * log2(max/min)). For example, 12 bins from 80 Hz to 1280 Hz
        // give 12 * 4 = 48 bins.
        coefficients = FloatArray(2 * numberOfBins)
        magnitudes = FloatArray(numberOfBins)
        qKernel = arrayOfNulls(numberOfBins)
        qKernelIndexes = arrayOfNulls(numberOfBins)
        frequencies = FloatArray(numberOfBins)
        fftLength = audioBufferSize.toInt() // blockSize

        fft = FFT(fftLength)
        val fftKernel = FloatArray(fftLength * 2)
        val tempKernel = FloatArray(fftLength * 2)
        val tempKernelIndexes = IntArray(fftLength)
        for (k in 0 until numberOfBins) {
            // Centre frequency is min * 2^(k/bins). With min 80 and 12 bins, k = 12 gives 160 Hz.
            frequencies[k] = (minimumFrequency * 2.0.pow((k.toFloat() / binsPerOctave).toDouble())).toFloat()
            // The kernel length is ceil(q * sampleRate / f), capped at fftLength. With 12 bins, q
            // is about 16.8, so 80 Hz at 44100 Hz needs about 9270 samples, which is capped at
            // 4096 when fftLength is 4096.
            val w = Math.ceil(
                q * sampleRate.toDouble() / frequencies[k].toDouble()
            ).coerceAtMost(fftLength.toDouble()).toInt()
            for (i in 0 until w) {
                // This is a Hamming window divided by w, so longer low-frequency kernels are not
                // weighted more heavily than short ones.
                val window =
                    (0.54 - 0.46 * cos(2 * PI * i / w.toDouble())) / w.toDouble()
                fftKernel[i * 2] =
                    (window * cos(2 * PI * q * i.toFloat() / w.toFloat())).toFloat()
                fftKernel[i * 2 + 1] =
                    (window * sin(2 * PI * q * i.toFloat() / w.toFloat())).toFloat()
            }
            // fftKernel is reused across bins, so values left over from a longer earlier kernel
            // must be cleared.
            for (i in 2 * w until 2 * fftLength) {
                fftKernel[i] = 0f
            }
            // calculate the fft of the kernel
            fft.complexForwardTransform(fftKernel)
            // keep only the bins above the threshold
            var count = 0
            var i = 0
            // As i walks up from the start, j walks down from the last complex value. Each kept
            // entry sums the two values, but its index records only i.
            var j = fftLength * 2 - 2
            while (i < fftLength) {
                if (Math.sqrt(
                        (fftKernel[i] * fftKernel[i] + fftKernel[i + 1] * fftKernel[i + 1]).toDouble()
                    )
                    + Math.sqrt(
                        (fftKernel[j] * fftKernel[j] + fftKernel[j + 1] * fftKernel[j + 1]).toDouble()
                    ) > threshold
                ) {
                    tempKernelIndexes[count] = i
                    tempKernel[2 * count] = fftKernel[i] + fftKernel[j]
                    tempKernel[2 * count + 1] = fftKernel[i + 1] + fftKernel[j + 1]
                    count++
                }
                i += 2
                j -= 2
            }
            qKernel[k] = FloatArray(count * 2)
            qKernelIndexes[k] = IntArray(count)
            for (i2 in 0 until count * 2) {
                qKernel[k]!![i2] = tempKernel[i2]
            }
            for (i2 in 0 until count) {
                qKernelIndexes[k]!![i2] = tempKernelIndexes[i2]
            }
            // take the complex conjugate and normalize
            for (i2 in 0 until count * 2) {
                // Normalising by fftLength is done before the sign changes.
                qKernel[k]!![i2] /= fftLength.toFloat()
            }
            i = 1
            while (i < count * 2) {
                // Negating the odd slots flips the imaginary parts, which gives the complex
                // conjugate.
                qKernel[k]!![i] = -qKernel[k]!![i]
                i += 2
            }
            for (i2 in 0 until count * 2) {
                // After this loop, each real part is negated and each imaginary part has its sign
                // from before the conjugate step.
                qKernel[k]!![i2] = -qKernel[k]!![i2]
            }
        }
    }
}
