/*
 * Moshi adapter for NewInstrument. fromJson walks one JSON object, mapping each key through
 * options to a branch. It hands values to a String adapter and a List<NewInstrumentVariant>
 * adapter obtained from moshi, and builds the instrument only after the object closes. toJson
 * writes "name" then "variants".
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NewInstrumentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NewInstrument>() {
    /**
     * selectName returns a key's position in this list, so the order must match the when branches:
     * 0 is name, 1 is variants.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "variants"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val listOfNewInstrumentVariantAdapter: JsonAdapter<List<NewInstrumentVariant>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, NewInstrumentVariant::class.java),
            emptySet(), "variants")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("NewInstrument").append(')')
    }

    override fun fromJson(reader: JsonReader): NewInstrument {
        var name: String? = null
        var variants: List<NewInstrumentVariant>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws at once; a key that never appears is caught when
                // the instance is built.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                        reader)
                1 -> variants = listOfNewInstrumentVariantAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("variants", "variants", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"name": "ukulele"} ends with variants still null and throws missingProperty
        // for "variants". A repeated key keeps its last value.
        return NewInstrument(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            variants = variants ?: throw Util.missingProperty("variants", "variants", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NewInstrument?) {
        // Null is rejected here; wrapping the adapter with nullSafe handles nulls before this is
        // reached.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("variants")
        listOfNewInstrumentVariantAdapter.toJson(writer, value.variants)
        writer.endObject()
    }
}
