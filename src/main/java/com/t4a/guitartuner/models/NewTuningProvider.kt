/*
 * Loads the instrument list from the tunings.json asset once, when an instance is constructed.
 */
package com.t4a.guitartuner.models

import android.content.Context
import com.squareup.moshi.Moshi
import com.t4a.guitartuner.models.tunings.NewInstrument
import com.t4a.guitartuner.models.tunings.NewTuningCollection

/**
 * The instruments and their tunings, read once from assets/tunings.json.
 */
class NewTuningProvider(context: Context) {
    /**
     * Parsed on the constructing thread. use closes the reader even if parsing throws, and a
     * literal null document fails at !!.
     */
    val instruments: List<NewInstrument> = context.assets.open(TUNINGS_ASSET).bufferedReader().use {
        Moshi.Builder().build().adapter(NewTuningCollection::class.java).fromJson(it.readText())!!.instruments
    }

    companion object {
        const val TUNINGS_ASSET = "tunings.json"
    }
}
