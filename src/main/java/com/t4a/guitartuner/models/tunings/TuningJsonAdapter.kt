/*
 * fromJson reads one JSON object key by key, dispatching through options to a String adapter
 * shared by three fields or to a primitive Boolean adapter. It constructs the Tuning only after
 * the object closes. toJson writes the four keys in a fixed order, including pro even when it is
 * false.
 */
package com.t4a.guitartuner.models.tunings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes "name", "notes", "warning" and the optional "pro"; notesArray is always made
 * from notes, never read.
 */
class TuningJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Tuning>() {
    /**
     * Positions here are the values selectName returns, so 0 to 3 must stay aligned with the when
     * branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "notes",
        "warning",
        "pro"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "pro")

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Tuning").append(')')
    }

    override fun fromJson(reader: JsonReader): Tuning {
        var name: String? = null
        var notes: String? = null
        var warning: String? = null
        // Defaults to false, so an object without "pro" yields a non-pro tuning. name, notes and
        // warning have no default and must appear.
        var pro = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                        reader)
                1 -> notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes",
                        "notes", reader)
                2 -> warning = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("warning",
                        "warning", reader)
                // An explicit "pro": null is an error, unlike a missing key.
                3 -> pro = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pro", "pro",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue drops the whole value, nested arrays and objects included, so
                    // reading resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: an object with only name and notes reaches here with warning null and throws
        // missingProperty for "warning".
        return Tuning(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            notes = notes ?: throw Util.missingProperty("notes", "notes", reader),
            warning = warning ?: throw Util.missingProperty("warning", "warning", reader),
            pro = pro
        )
    }

    override fun toJson(writer: JsonWriter, value: Tuning?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("notes")
        stringAdapter.toJson(writer, value.notes)
        writer.name("warning")
        stringAdapter.toJson(writer, value.warning)
        writer.name("pro")
        booleanAdapter.toJson(writer, value.pro)
        writer.endObject()
    }
}
