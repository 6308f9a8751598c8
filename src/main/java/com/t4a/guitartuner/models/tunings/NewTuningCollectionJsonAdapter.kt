/*
 * Reads and writes NewTuningCollection as a JSON object with a single "instruments" array, and
 * delegates each element to a list adapter obtained from Moshi. fromJson scans every key, so if
 * "instruments" appears twice the last value wins, and it skips other keys together with their
 * values. A JSON null value throws unexpectedNull immediately, while a missing key throws
 * missingProperty after the object ends. toJson throws on a null value rather than emitting null.
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NewTuningCollectionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NewTuningCollection>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "instruments"
    )

    private val listOfNewInstrumentAdapter: JsonAdapter<List<NewInstrument>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, NewInstrument::class.java),
            emptySet(), "instruments")

    /**
     * 41 is the exact length: 21 for "GeneratedJsonAdapter(", 19 for "NewTuningCollection" and 1
     * for ')'.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("NewTuningCollection").append(')')
    }

    override fun fromJson(reader: JsonReader): NewTuningCollection {
        var instruments: List<NewInstrument>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> instruments = listOfNewInstrumentAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("instruments", "instruments", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return NewTuningCollection(
            instruments = instruments ?: throw Util.missingProperty("instruments", "instruments",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NewTuningCollection?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("instruments")
        listOfNewInstrumentAdapter.toJson(writer, value.instruments)
        writer.endObject()
    }
}
