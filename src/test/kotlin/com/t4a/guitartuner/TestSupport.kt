package com.t4a.guitartuner

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * A microphone for ShadowAudioRecord: 16-bit samples at 8000 Hz (the tuner's rate) from next(),
 * delivered in real time as a device would.
 */
open class MicrophoneSource(private val next: (Long) -> Double) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = sizeInBytes / 2
        for (i in 0 until count) {
            val value = (next(position++) * 16000).toInt()
            audioData[offsetInBytes + 2 * i] = value.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
        }
        Thread.sleep(count * 1000L / SAMPLE_RATE)
        return count * 2
    }

    companion object {
        const val SAMPLE_RATE = 8000

        fun sine(frequency: Double) = MicrophoneSource { sin(2 * PI * frequency * it / SAMPLE_RATE) }

        /** A 16-bit PCM WAV file, its first channel taken at 8000 Hz, played in a loop. */
        fun wav(file: File): MicrophoneSource {
            val bytes = file.readBytes()
            val channels = bytes[22].toInt()
            val rate = (bytes[24].toInt() and 0xFF) or ((bytes[25].toInt() and 0xFF) shl 8) or
                    ((bytes[26].toInt() and 0xFF) shl 16)
            val samples = (bytes.size - 44) / (2 * channels)
            return MicrophoneSource { n ->
                val i = 44 + 2 * channels * ((n * rate / SAMPLE_RATE) % samples).toInt()
                ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xFF)) / 32768.0
            }
        }
    }
}

/** The app as Android starts it, with Koin stopped after each test and the microphone silent again. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: T4Application get() = ApplicationProvider.getApplicationContext()

    fun feedMicrophone(source: ShadowAudioRecord.AudioRecordSource) = ShadowAudioRecord.setSourceProvider { source }

    /** Lets the main looper run for the given time of the app's clock, in small steps. */
    fun settle(millis: Long = 1000) {
        repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** Waits, in real time, until condition holds. */
    fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        repeat((timeoutMillis / 20).toInt()) {
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    @After
    fun releaseApp() {
        stopKoin()
        ShadowAudioRecord.clearSource()
    }
}
