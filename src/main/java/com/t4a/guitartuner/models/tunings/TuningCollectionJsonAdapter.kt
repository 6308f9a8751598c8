/*
 * Reads and writes TuningCollection as a JSON object whose only key, "tuningCollection", holds an
 * array of Family values parsed by a list adapter taken from Moshi. fromJson loops over all keys,
 * keeps the last value if the key repeats, and skips unknown keys and their values. A null array
 * throws unexpectedNull straight away, and an absent one throws missingProperty once the object is
 * closed. toJson refuses a null value, so a nullable field needs the adapter wrapped with
 * nullSafe.
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TuningCollectionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TuningCollection>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "tuningCollection"
    )

    private val listOfFamilyAdapter: JsonAdapter<List<Family>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Family::class.java), emptySet(), "tuningCollection")

    /**
     * 38 is the exact length: 21 for "GeneratedJsonAdapter(", 16 for "TuningCollection" and 1 for
     * ')'.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("TuningCollection").append(')')
    }

    override fun fromJson(reader: JsonReader): TuningCollection {
        var tuningCollection: List<Family>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> tuningCollection = listOfFamilyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "tuningCollection", "tuningCollection", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object containing only unknown keys passes the loop and fails here with
        // missingProperty.
        return TuningCollection(
            tuningCollection = tuningCollection ?: throw Util.missingProperty("tuningCollection",
                "tuningCollection", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: TuningCollection?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tuningCollection")
        listOfFamilyAdapter.toJson(writer, value.tuningCollection)
        writer.endObject()
    }
}
