/*
 * Holds the instrument list that Moshi maps through its generated adapter.
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NewTuningCollection(val instruments: List<NewInstrument>)
