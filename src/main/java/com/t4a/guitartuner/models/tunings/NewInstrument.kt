package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonClass

/**
 * An instrument of the tuning data ("guitar", "ukulele", ...) with one variant per string count.
 */
@JsonClass(generateAdapter = true)
class NewInstrument(val name: String, val variants: List<NewInstrumentVariant>) {
    companion object {
        val default = NewInstrument("guitar", listOf(NewInstrumentVariant(6, listOf(Tuning.default))))
    }
}
