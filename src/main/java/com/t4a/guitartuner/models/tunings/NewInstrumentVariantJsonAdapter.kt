/*
 * Converts NewInstrumentVariant to and from a JSON object with "strings" and "tunings" keys,
 * handing each value to a child adapter built once from the Moshi instance. fromJson accepts the
 * keys in any order and skips unknown keys; a repeated key overwrites the earlier value. Both
 * fields are required: an explicit JSON null fails at once with unexpectedNull, while an absent
 * key fails with missingProperty only after the whole object has been read. toJson writes the two
 * keys in a fixed order and rejects a null value instead of writing JSON null.
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NewInstrumentVariantJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NewInstrumentVariant>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "strings",
        "tunings"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "strings")

    private val listOfTuningAdapter: JsonAdapter<List<Tuning>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Tuning::class.java),
            emptySet(), "tunings")

    /**
     * The capacity 42 is the exact output length: 21 characters for "GeneratedJsonAdapter(", 20
     * for the class name and 1 for ')'.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("NewInstrumentVariant").append(')')
    }

    override fun fromJson(reader: JsonReader): NewInstrumentVariant {
        var strings: Int? = null
        var tunings: List<Tuning>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the position of the key in options (0 for "strings", 1 for
            // "tunings") or -1 for any other key.
            when (reader.selectName(options)) {
                0 -> strings = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("strings",
                        "strings", reader)
                1 -> tunings = listOfTuningAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "tunings", "tunings", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Presence is checked here, after endObject, so a missing key is reported only once the
        // object has closed.
        return NewInstrumentVariant(
            strings = strings ?: throw Util.missingProperty("strings", "strings", reader),
            tunings = tunings ?: throw Util.missingProperty("tunings", "tunings", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NewInstrumentVariant?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("strings")
        intAdapter.toJson(writer, value.strings)
        writer.name("tunings")
        listOfTuningAdapter.toJson(writer, value.tunings)
        writer.endObject()
    }
}
