/*
 * Captures 16-bit mono microphone audio with AudioRecord and feeds it to a PitchAnalyser in
 * overlapping windows, passing one pitch result per window to onNewPitchListener. run() creates
 * and starts the recorder, then loops: readNextAudioBlock() fills the shared float buffer,
 * processAudioData() hands that buffer to the analyser again, and the result of getYinResult()
 * goes to the listener. The first read fills the whole window. Each later read moves the newer
 * half to the front and reads only a half window, so consecutive windows overlap by half. When the
 * loop ends, interrupt() stops and releases the recorder, sends a final "None" result and calls
 * onThreadStopped.
 */
package com.t4a.guitartuner.tunerengine

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.t4a.guitartuner.exceptions.TunerEngineException
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.now
import timber.log.Timber

/**
 * With the defaults, a window is 640 samples at 8000 Hz, which is 80 ms of audio, and each later
 * pass adds 320 new samples, so a result arrives about every 40 ms.
 */
class TunerRunnable(private val inputSampleRate: Int = 8000, private val inputAudioBufferSize: Int = 640, private val analytics: AnalyticsManager? = null) : Runnable {

    private var audioSource = MediaRecorder.AudioSource.MIC

    /**
     * The analyser is configured once in init and is given the same FloatArray that
     * readNextAudioBlock() rewrites in place.
     */
    private val pitchAnalyser: PitchAnalyser
    /**
     * This is 0 for the first read and byteOverlap afterwards, which is where new bytes land in
     * audioByteBuffer.
     */
    private var offsetInBytes: Int = 0
    private var audioRecord: AudioRecord? = null
    private var stopped = false
    private var bytesRead = 0
    /**
     * This is the float index where newly converted samples land, and it is also passed to the
     * analyser as its overlap: 0 on the first pass and floatOverlap after that.
     */
    private var offsetInSamples = 0

    /**
     * Mono 16-bit PCM uses two bytes per sample, and every byte size here is a sample count times
     * this.
     */
    private val frameSizeInBytes : Int = 2

    // Float Buffer

    private val audioFloatBuffer = FloatArray(inputAudioBufferSize)

    /**
     * Half the window is kept between passes: 320 of 640 samples by default.
     */
    private val floatOverlap = audioFloatBuffer.size / 2

    /**
     * This is the number of new samples per pass. It equals floatOverlap for even sizes and is one
     * more for odd ones: 641 gives an overlap of 320 and a step of 321.
     */
    private val floatStepSize = audioFloatBuffer.size - floatOverlap

    // Byte Buffer

    private val audioByteBuffer = ByteArray(inputAudioBufferSize * frameSizeInBytes)

    /**
     * These are the byte equivalents of the float overlap and step, 640 bytes each by default.
     */
    private val byteOverlap = floatOverlap * frameSizeInBytes

    private val byteStepSize = floatStepSize * frameSizeInBytes

    private var isReady: Boolean = false
    private var isRunning: Boolean = false

    /**
     * Zero marks the first pass for readNextAudioBlock(), so it is increased only after the first
     * read has returned.
     */
    private var bytesProcessed = 0L

    private var swappingAudioSource: Boolean = false

    /**
     * Any previous recorder is stopped and released before a new one is built. An
     * IllegalStateException there becomes a TunerEngineException that propagates out of run().
     */
    private fun createAudioRecord() {
        analytics?.logAudioRecordState(audioRecord, "createAudioRecord() beginning")
        audioRecord?.apply {
            try {
                if(state == AudioRecord.STATE_INITIALIZED) {
                    if(recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        stop()
                    }
                    release()
                }
            } catch(e: IllegalStateException) {
                analytics?.logAudioRecordState(audioRecord, "IllegaleStateException when trying to release AudioRecord in createAudioRecord()")
                throw TunerEngineException("AudioRecord couldn't be stopped and released, state is $state and recording state is $recordingState, exception is ${e.message}")
            }
        }
        audioRecord = null
        // The internal buffer is one window in bytes (1280 by default). If the device rejects this
        // size, the state stays uninitialized and run() only releases it.
        audioRecord = AudioRecord(audioSource, inputSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inputAudioBufferSize * frameSizeInBytes)
        analytics?.logAudioRecordState(audioRecord, "createAudioRecord() after creation")
        // run() starts recording only when the new recorder reports STATE_INITIALIZED.
        isReady = (audioRecord?.state == AudioRecord.STATE_INITIALIZED)
    }

    /**
     * The initial overlap is floatOverlap. processAudioData() resets it to 0 after the first read
     * and to floatOverlap on later reads.
     */
    init {
        pitchAnalyser = PitchAnalyser().apply {
            setOverlap(floatOverlap)
            setSampleRate(inputSampleRate)
            setAudioBufferSize(inputAudioBufferSize)
            setAudioBuffer(audioFloatBuffer)
        }
    }

    /**
     * Both callbacks run on whatever thread executes run(), not on the caller's thread.
     */
    var onNewPitchListener: ((PitchAnalyser.PitchResult) -> Unit) = { }

    var onThreadStopped:(() -> Unit) = { }

    override fun run() {
        // Routine that gets audio from the microphone and analyses the pitch
        createAudioRecord()
        if(isReady) {
            analytics?.logAudioRecordState(audioRecord, "run() and isReady")
            audioRecord?.apply {
                if(state == AudioRecord.STATE_INITIALIZED) {
                    analytics?.logAudioRecordState(audioRecord, "run() and isReady and AudioReecord should be initialized")
                    isRunning = true
                    startRecording()
                }
            }
            try {
                bytesRead = readNextAudioBlock()
            } catch(e:Exception) {
                analytics?.logAudioRecordState(audioRecord, "readNextAudioBlock threw an exception : ${e.message}")
            }
            // A read that returns 0 bytes, the stopped flag, or a thread interrupt ends the loop.
            // Thread.interrupted() also clears the interrupt flag. While swappingAudioSource is
            // true, the loop keeps going regardless.
            while ((bytesRead != 0 && !stopped && !Thread.interrupted()) || swappingAudioSource) {
                // The first addition makes bytesProcessed non-zero, so every following read takes
                // the half-window path.
                bytesProcessed += bytesRead

                // Each iteration reports the analysis of the window prepared by the previous read.
                onNewPitchListener(pitchAnalyser.getYinResult())
                try {
                    bytesRead = readNextAudioBlock()
                } catch(e: Exception) {
                    analytics?.logAudioRecordState(audioRecord, "readNextAudioBlock threw an exception : ${e.message}")
                    // Read exceptions, such as a null recorder, end the loop unless the audio
                    // source is being swapped.
                    if(!swappingAudioSource) break
                }
            }
            interrupt()
        } else {
            analytics?.logAudioRecordState(audioRecord, "run() and isReady == false")
            // A record the device could not initialise is still released.
            audioRecord?.release()
            audioRecord = null
        }
    }

    /**
     * The state flags are cleared and the recorder is stopped and released. If stop or release
     * fails, the TunerEngineException thrown skips the final "None" result and onThreadStopped.
     */
    private fun interrupt() {
        analytics?.logAudioRecordState(audioRecord, "interrupt() beginning")
        isRunning = false
        isReady = false
        audioRecord?.apply {
            analytics?.logAudioRecordState(audioRecord, "audioRecord.apply in interrupt")
            if(state == AudioRecord.STATE_INITIALIZED) {
                if(recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        stop()
                    } catch(e: IllegalStateException) {
                        analytics?.logAudioRecordState(audioRecord, "audioRecord couldn't be stopped in interrupt")
                        throw TunerEngineException("AudioRecord couldn't be stopped, state is $state and recording state is $recordingState")
                    }
                }
                try {
                    release()
                } catch(e: IllegalStateException) {
                    analytics?.logAudioRecordState(audioRecord, "audioRecord couldn't be released in interrupt")
                    throw TunerEngineException("AudioRecord couldn't be released, state is $state and recording state is $recordingState")
                }
            }
        }
        audioRecord = null
        analytics?.logAudioRecordState(audioRecord, "audioRecord was set to null in interrupt")
        // Send a final "None" pitch result to the listener
        onNewPitchListener(PitchAnalyser.PitchResult("None", false, -1.0f, -1.0f, 1.0, -1.0, -1.0, now()))
        onThreadStopped()
    }

    /**
     * Called after every read, whether it succeeded or not, so the analyser's overlap follows
     * offsetInSamples.
     */
    private fun processAudioData() {
        pitchAnalyser.setAudioBuffer(audioFloatBuffer)
        pitchAnalyser.setOverlap(offsetInSamples)
    }


    private fun readNextAudioBlock(): Int {

        // The first pass reads 1280 bytes at offset 0. Later passes read byteStepSize, 640 bytes,
        // into the second half of the byte buffer.
        val bytesToRead = if (bytesProcessed == 0L) {
            //first pass: read a full buffer
            audioByteBuffer.size
        } else {
            //subsequent passes: overlap and read buffer size / 2 only
            offsetInBytes = byteOverlap
            offsetInSamples = floatOverlap

            byteStepSize
        }

        if (bytesProcessed != 0L) { // in all subsequent passes except first
            // Shift back the window elements so that window overlaps with previous frame
            if (audioFloatBuffer.size == floatOverlap + floatStepSize) {
                // With the defaults, samples 320..639 move to 0..319, and the new samples are then
                // written to 320..639.
                System.arraycopy(
                    audioFloatBuffer,
                    floatStepSize,
                    audioFloatBuffer,
                    0,
                    floatOverlap
                )
            }
        }

        /*
         * Loop until bytesToRead bytes have been read (may require multiple iterations)
         */
        var bytesReadIter = 0
        var error = false
        // AudioRecord.read may return fewer bytes than requested, so reads repeat until the full
        // amount has arrived.
        while (!stopped && !error && bytesReadIter < bytesToRead) {
            var r = -1
            try {
                // If audioRecord is null, the NullPointerException escapes to the catch in run().
                r = audioRecord!!.read(
                    audioByteBuffer,
                    offsetInBytes + bytesReadIter,
                    bytesToRead - bytesReadIter
                )
            } catch (e: IndexOutOfBoundsException) {
                // treated as a read error
            }
            // A negative return (an error code), or an IndexOutOfBoundsException, ends the loop as
            // an error.
            if (r < 0) {
                error = true
            } else {
                bytesReadIter += r
            }
        }
        if (!error) {
            // On a short read no conversion happens, so the float buffer keeps its shifted
            // contents.
            if (bytesToRead == bytesReadIter) {
                if (bytesProcessed == 0L) {
                    ByteConverters.byteArrayToFloatArray(
                        audioByteBuffer,
                        0,
                        audioFloatBuffer,
                        0,
                        audioFloatBuffer.size
                    )
                } else {
                    // Later passes convert only the new half: bytes 640..1279 become floats
                    // 320..639.
                    ByteConverters.byteArrayToFloatArray(
                        audioByteBuffer,
                        offsetInBytes,
                        audioFloatBuffer,
                        offsetInSamples,
                        floatStepSize
                    )
                }
            } else {
                Timber.d("TunerRunnable Error")
            }
        }

        // The return value is the byte count actually read, which may be partial after an error.
        // run() stops only when it is 0.
        processAudioData()
        return bytesReadIter
    }
}
