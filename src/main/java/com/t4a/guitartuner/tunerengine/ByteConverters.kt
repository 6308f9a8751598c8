package com.t4a.guitartuner.tunerengine

/**
 * Conversions of the 16-bit little-endian PCM that AudioRecord delivers.
 */
object ByteConverters {

    /**
     * Converts count samples of src, starting at byte srcOffset, to floats in [-1, 1) written to
     * dst from dstOffset.
     */
    fun byteArrayToFloatArray(src: ByteArray, srcOffset: Int, dst: FloatArray, dstOffset: Int, count: Int) {
        for (i in 0 until count) {
            val low = src[srcOffset + 2 * i].toInt() and 0xFF
            val high = src[srcOffset + 2 * i + 1].toInt()
            dst[dstOffset + i] = ((high shl 8) or low) / 32768.0f
        }
    }
}
