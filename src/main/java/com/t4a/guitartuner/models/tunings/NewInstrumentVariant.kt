package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonClass

/**
 * The tunings of an instrument with a given number of strings.
 */
@JsonClass(generateAdapter = true)
class NewInstrumentVariant(val strings: Int, val tunings: List<Tuning>)
